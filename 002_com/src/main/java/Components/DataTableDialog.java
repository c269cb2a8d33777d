/*
 * A table page whose clipboard and change tracking go through the owner's shared toolBarHelper
 * map, keyed by this page's class. The form field ties the page to the editor that decides whether
 * it can apply. fillTable adds one row for each key the archive's iterator yields.
 */
package Components;

import com.beldenex.db.KeyId;
import com.mirivia.utils.MultiValueMap;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.LayoutManager;
import java.util.Iterator;
import java.util.function.Function;

public abstract class DataTableDialog extends DataPage {
	ItemEditorPanel form;
	
	public DataTableDialog(LayoutManager rl) {
		super(rl);
	}
	
	@Override
	public void paste() {
		// Restores the values stored under this page's class in the shared helper.
		restoreValues(Components_2.instance().toolBarHelper.getByClass(this), 0, this);
	}
	
	@Override
	public boolean isModified() {
		MultiValueMap helper;
		(helper = Components_2.instance().toolBarHelper).removeByClass(this);
		return collectValues(helper, this);
	}
	
	@Override
	public final boolean canApply(boolean close) {
		// A page with no current key in its form can never apply.
		if(form.currentKey() == null) return false;
		if(close == false) return true;
		// When closing, applying requires that the helper holds values stored for this class.
		return Components_2.instance().toolBarHelper.getByClass(this) != null;
	}
	
	static <T, E extends KeyId> void fillTable(TableModelSb<TableData.Wrapper<T>> s, E k, Function<E, T> t) {
		Iterator<E> i = Components_2.instance().compsArchive.iterate(k);
		// Each key is mapped through t, and the result is wrapped as one row, in iterator order.
		i.forEachRemaining(key -> { s.addRow(new TableData.Wrapper<T>(t.apply(key))); });
	}
}
