/*
 * Common base for the discount editor pages: each subclass supplies its table model and a
 * name-suffix storage filter, and reads or fills the shared items list and archive.
 */
package Comps.Discount;

import Comps.compsarchive.CompsArchive;

import com.mirivia.storage.StorageFilter;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.table.TableModelSb;

import java.util.List;

public abstract class DiscountEditor<T extends Discount> extends DataPage {

	abstract TableModelSb<T> getTableModel();

	List<T> items;

	CompsArchive archive;

	final class ExtensionFilter extends StorageFilter {

		String ext;

		public ExtensionFilter(String ext) {
			// Accepts a stored value only if its name ends with ext, e.g. "list.vs" for ".vs".
			super(sv -> sv.getName().endsWith(ext));
			this.ext = ext;
		}
	}

	abstract ExtensionFilter createFilter();

}
