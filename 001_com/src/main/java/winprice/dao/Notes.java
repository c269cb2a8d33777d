/*
 * Note record with a generated, hidden integer key and a single text that is edited in a text
 * area.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.Column.Key;
import com.mirivia.swingEx.table.TableData;

@DbMapping
public class Notes implements TableData {

	@Column(key=Key.generated, hidden=true)
	public int idNotes;
	@Data(control=Ctrl.TextArea, title="HF", minimum=4, maximum=18)
	public String note;

}
