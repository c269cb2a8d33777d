/*
 * Database entity for a series, identified by its code string alone and carrying a description
 * from DbDescrContainer; equals, hashCode and toString all use that code, so lists and maps can
 * match a series by code.
 */
package winprice.dao;

import com.mirivia.dbLib.DbDescrContainer;
import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.Column.Key;
import com.mirivia.swingEx.table.TableData;

import java.util.Objects;

/** A series of window types, with its description in several languages */
@DbMapping(alias = "series")
public class Series extends DbDescrContainer implements TableData {

	@Column(key=Key.key) @Data(control=Ctrl.TextField, title="Serie", required=true)
	private String series;

	public Series() {}

	public Series(String series) {
		this.series = series;
	}

	@Override
	public int hashCode() {
		// Consistent with equals; a null code hashes to 371.
		return 371 + Objects.hashCode(series);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		return Objects.equals(series, ((Series) obj).series);
	}

	@Override
	public String toString() {
		return series;
	}

	@Override
	public void setValue(int column, Object value) throws NoSuchMethodException, DialogException {
		// Only column 1, the description, accepts edits; any other column throws, so the key
		// cannot be changed through the table.
		if (column != 1)
			throw new NoSuchMethodException();
		setDescription((String)value);
	}
}
