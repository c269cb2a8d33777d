package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyR;

import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.ExtendedTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import javax.swing.JScrollPane;

public final class AccessoriesView extends DataPage {
	private static ColumnSpec[] columns = { new ColumnSpec(Components.resources.getString("Accessori"), 80, 2) };
	private final TableModelSb<TableData.W<String>> tableModel = new TableModelSb<>(columns);
	private final ExtendedTable table = new ExtendedTable(tableModel);
	private WorkView workView;

	public AccessoriesView(WorkView workView) {
		super(new GroupedFlowLayout());
		setTitle(Components.resources.getString("Lavorazioni"));
		this.workView = workView;
		createControls(WorkView.class, Components.resources);
		workView.editableComponents.add(DataPanel.findByName(this, "m_code"));
		setEditableByName("m_recordm_macro", true);
		setEditableByName("m_recordm_group", true);
		setEditableByName("m_recordm_use", true);
		add(new JScrollPane(table));
	}

	@Override
	public final void updatePage(boolean out) throws ValidationException {
		if (!out) {
			setListModel("m_recordm_macro", KeyR.buildCombo(Components.instance().compsArchive, false, CompsArchive.Idxs.M));
			setListModel("m_recordm_group", KeyR.buildCombo(Components.instance().compsArchive, false, CompsArchive.Idxs.GW));
			setListModel("m_recordm_use", KeyR.buildCombo(Components.instance().compsArchive, false, CompsArchive.Idxs.U));
		}
		transferData(out, workView, new String[] {});
		if (!out) {
			tableModel.replaceRows(Components.instance().compsArchive.accessoriesWithWork(workView.getID())
					.map(accessory -> new TableData.W<>(accessory.id())));
			tableModel.fireTableDataChanged();
		}
	}

}
