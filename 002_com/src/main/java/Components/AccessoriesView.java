/*
 * A data page shown as the tab of a WorkView: it edits the work's macro, group and use choices and
 * lists the accessories that use the work. On load, onCommit(false) refills the three combos from
 * the archive, copies the fields out of the WorkView, then rebuilds the table; on save it only
 * copies the fields back.
 */
package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyR;

import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import javax.swing.JScrollPane;

public final class AccessoriesView extends DataPage {
	private static ColumnSpec[] columns = { new ColumnSpec(Components_2.resources.getString("Accessori"), 80, 2) };
	private final TableModelSb<TableData.Wrapper<String>> tableModel = new TableModelSb<>(columns);
	private final DataTable table = new DataTable(tableModel);
	private WorkView workView;

	public AccessoriesView(WorkView workView) {
		super(new GroupedFlowLayout());
		setTitle(Components_2.resources.getString("Lavorazioni"));
		this.workView = workView;
		// Controls come from WorkView's annotated fields, so transferFields below reads and writes
		// that view's members
		createControls(WorkView.class, Components_2.resources);
		workView.editableComponents.add(DataPanel.findByName(this, "m_code"));
		setEditableByName("m_recordm_macro", true);
		setEditableByName("m_recordm_group", true);
		setEditableByName("m_recordm_use", true);
		add(new JScrollPane(table));
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		if (!out) {
			// The lists are filled before the transfer so each combo already has its entries when
			// the work's values are loaded into it
			setListModel("m_recordm_macro", KeyR.buildCombo(Components_2.instance().compsArchive, false, CompsArchive.Idxs.M));
			setListModel("m_recordm_group", KeyR.buildCombo(Components_2.instance().compsArchive, false, CompsArchive.Idxs.GW));
			setListModel("m_recordm_use", KeyR.buildCombo(Components_2.instance().compsArchive, false, CompsArchive.Idxs.U));
		}
		transferFields(out, workView, new String[] {});
		if (!out) {
			// One row per accessory id returned by accessoriesWithWork for the current work; the
			// change event then refreshes the table
			tableModel.replaceRows(Components_2.instance().compsArchive.accessoriesWithWork(workView.getID())
					.map(accessory -> new TableData.Wrapper<>(accessory.id())));
			tableModel.fireTableDataChanged();
		}
	}

}
