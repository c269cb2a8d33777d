/*
 * Per-code value keyed by code and series name. The series is chosen from a combo box and the
 * value is typed as text, in the same way as the colour and measure variants.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.Column.Key;
import com.mirivia.swingEx.table.TableData;

@DbMapping
public class OpSeries implements TableData {
	@Column(key=Key.key, hidden=true)
	public String code;
	@Column(key=Key.key) @Data(control=Ctrl.ComboBox, title="Serie")
	public String series;
	@Data(control=Ctrl.TextField, title="Valore")
	public double value;

	public OpSeries() {}

	public OpSeries(String code, String series, double value) {
		this.code = code;
		this.series = series;
		this.value = value;
	}

}
