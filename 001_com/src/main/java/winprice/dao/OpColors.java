/*
 * Per-code colour value keyed by code and colour name. The colour is picked from a required
 * extended combo box and the value is typed as text.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.Column.Key;
import com.mirivia.swingEx.table.TableData;

import winprice.dao.Colors.Sets;

@DbMapping
public class OpColors implements TableData {
	@Column(key=Key.key, hidden=true)
	public String code;
	@Column(key=Key.key) @Data(control=Ctrl.ComboBoxEx, title="Colore", required=true)
	public String color;
	@Data(control=Ctrl.TextField, title="Valore")
	public double value;
	/**
	 * Unlike the fields above, type carries no annotation, so it is filled through the constructor
	 * or by direct assignment.
	 */
	public Sets type;

	public OpColors() {}

	public OpColors(String code, String color, Sets type, double value) {
		this.code = code;
		this.color = color;
		this.type = type;
		this.value = value;
	}
}
