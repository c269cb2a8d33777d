/*
 * Colour linked to an idTL, keyed by that id and the colour name. The id is chosen in a required
 * extended combo box.
 */
package winprice.dao;

import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.TableData;

import winprice.WinPrice;
import winprice.dao.Colors.Sets;

@DbMapping
public class TlColors implements TableData {
	@Column(key=Column.Key.key, hidden=true) @Data(control=Ctrl.ComboBoxEx, title="Tipo", required=true)
	public int idTL;
	@Column(key=Column.Key.key)
	public String color;
	public Sets type;

	public TlColors() {}

	public TlColors(int idTL, String color, Sets type) {
		this.idTL = idTL;
		this.color = color;
		this.type = type;
	}

	// TableData implementation
	@Override
	public Object getValue (int column) throws NoSuchMethodException {
		// The column is ignored, so every column returns the TipoListino with this idTL, whereas
		// TcClient throws for columns other than 0.
		return WinPrice.getInstance2().database.findById(TipoListino.class, idTL).get();	
	}
}
