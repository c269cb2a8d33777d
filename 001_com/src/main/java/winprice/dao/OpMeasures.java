/*
 * Per-code value keyed by the code and a measure point. The point's coordinates are entered in a
 * text field labelled through Item.LH.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.Column.Key;
import com.mirivia.swingEx.table.TableData;

import java.awt.Point;

import winprice.Item;

@DbMapping
public class OpMeasures implements TableData {

	@Column(key=Key.key, hidden=true)
	public String code;
	@Column(key=Key.key) @Data(control=Ctrl.TextField, enumType=Item.LH.class)
	public Point m = new Point();
	@Data(control=Ctrl.TextField, title="Valore")
	public double value;

	public OpMeasures() {}

	public OpMeasures(String code, Point m, double value) {
		this.code = code;
		this.m = m;
		this.value = value;
	}

}
