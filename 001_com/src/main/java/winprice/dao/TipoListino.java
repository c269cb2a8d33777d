/*
 * Record with a generated, hidden integer key idTL and a description that is edited in a text
 * field and used as its display text. The other records shown here look it up by idTL.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.TableData;

@DbMapping
public class TipoListino implements TableData {

	@Column(key=Column.Key.generated, hidden=true)
	public int idTL;
	@Data(control=Ctrl.TextField, title="Descrizione")
	public String descr;

	public TipoListino() {}

	public TipoListino(String descr) {
		this.descr = descr;
	}

	@Override
	public String toString() {
		return descr;
	}
}
