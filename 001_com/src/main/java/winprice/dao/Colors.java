/*
 * Colour records keyed by colour name and set type. Equality and hashing both use the two fields,
 * so one name can appear once in each set. The table editor can change only column 1, whose string
 * is passed to setDescription.
 */
package winprice.dao;

import com.mirivia.dbLib.DbDescrContainer;
import com.mirivia.dbLib.DbMapping;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.Column.Key;

import java.util.Arrays;
import java.util.Objects;

import winprice.WinPrice;

@DbMapping(alias = "color")
public class Colors extends DbDescrContainer {

	public enum Sets {
		IntColor ("I"), ExtColor ("E"), AccColor ("A");

		public final String code;
		Sets (String code) {
			this.code = code;
		}

		public static Sets fromCode (String code) {
			// Matching ignores case and gives null for an unknown code, so "e" gives ExtColor. A
			// null code throws, because equalsIgnoreCase is called on it.
			return Arrays.stream(values()).filter(v -> code.equalsIgnoreCase(v.code)).findFirst().orElse(null);
		}

		@Override
		public final String toString() {
			// The label is looked up in the resource bundle by constant name, so each constant
			// needs a bundle entry.
			return WinPrice.bundle.getString(name()); 
		}

	}

	@Column(key=Key.key, hidden=true)
	public Sets type;
	@Column(key=Key.key) @Data(control=Ctrl.TextField, title="Colore", required=true)
	private String color;

	public Colors() {}

	public Colors(String color, Sets type) {
		this.color = color;
		this.type = type;
	}

	@Override
	public int hashCode() {
		return ((371 + Objects.hashCode(color))*53 + Objects.hashCode(type));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Colors other = (Colors) obj;
		return (this.type == other.type && Objects.equals(this.color, other.color));
	}

	@Override
	public String toString() {
		return color;
	}

	@Override
	public void setValue(int column, Object value) throws NoSuchMethodException, DialogException {
		if (column != 1)
			throw new NoSuchMethodException();
		setDescription((String)value);
	}

	public interface Labeler {
		String describe(Sets s);
	}
}
