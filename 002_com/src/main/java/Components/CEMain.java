/*
 * Edits one record made of text fields, an item table, a type list and a series list, with all
 * fields bound to CEView through createControlsIn and transferFields. onCommit runs in two phases:
 * with ok false it fills the combo boxes, the code label and both lists from compsArchive; with ok
 * true it checks that the three lists are non-empty and writes the record. It then drops the
 * record's old series/type pairings and registers one for each series and type pair. isModified
 * stores the field values in the shared toolBarHelper map under this class, and paste reads them
 * back by position. Type rows come from files picked in a list of the typology storage.
 */
package Components;

import Comps.compsarchive.CEInfo;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Itt;
import Comps.compsarchive.KeyCE;
import Comps.compsarchive.KeyCEST;
import Comps.compsarchive.KeyR;

import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.checklist.SelectableListModel;
import com.mirivia.swingEx.combo.FileEntry;
import com.mirivia.swingEx.combo.ItemCellRenderer;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.MultiValueMap;
import com.mirivia.utils.Parameters;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * This class allows to define the characteristics of the test pieces.
 */
public final class CEMain extends DataTableDialog {
	/**
	 * Headers come from the shared resource bundle; the fourth column is the item's lab, which
	 * gets its combo from the archive in onCommit.
	 */
	private static ColumnSpec[] itemColumns = {
		new ColumnSpec(Components_2.resources.getString("Nome"), 200, JLabel.LEFT),
		new ColumnSpec(Components_2.resources.getString("Valore"), 200, JLabel.LEFT),
		new ColumnSpec(Components_2.resources.getString("N_Prova"), 200, JLabel.LEFT),
		new ColumnSpec(Components_2.resources.getString("Lab"), 200, JLabel.LEFT)
	};
	private static ColumnSpec[] typeColumns = {
		new ColumnSpec(Components_2.resources.getString("Tipology"), 200, JLabel.LEFT)
	};
	private static ColumnSpec[] seriesColumns = {
		new ColumnSpec(Components_2.resources.getString("Serie"), 80, JLabel.LEFT)
	};
	/**
	 * Its description() is the folder prefix that TypeModel.showEditor strips from each selected
	 * file path.
	 */
	static final StorageItem typology = Components_2.instance().getStorage("Tipologia");
	private static final Object[] ittNames;
	static {
		Parameters ittMap;
		if ((ittMap = Components_2.instance().getStore(false).getChild("Itt")) != null) {
			ittNames = ittMap.toValueArray();
			Arrays.sort(ittNames);
		} else ittNames = null;
	}
	final class ItemModel extends TableModelSb {
		public ItemModel(ColumnSpec[] cols) {
			super(cols);
			// Each newly added row is loaded from the archive before it is shown.
			setRowAddedHandler((java.util.function.Consumer<Itt>)
					(t) -> { t.load(Components_2.instance().compsArchive); });
			// No insert, delete or edit is offered while the form has no current key.
			setModifyPolicy((e) -> {
				if (form.currentKey() == null)
					return EnumSet.noneOf(Modify.class);
				else
					return TableModelSb.insertDeleteEditModes;
			});
		}

		@Override
		public final TableData createRow() throws ValidationException {
			return Itt.create();
		}

		@Override
		public final void showEditor(boolean next, TableData elem) throws ValidationException {
			Itt t = (Itt) elem;
			super.showEditor(next, t);
			// The row is saved to the archive only when the editor closes with next true, and only
			// after the base class has applied the edits.
			if (next) t.save(Components_2.instance().compsArchive, t.name, t.value, t.number);
		}
	}
	class TypeData implements TableData {
		String m_type;

		public TypeData(String type) { m_type = type; }
		@Override
		public boolean equals(Object o) {
			if (o instanceof TypeData)
				return ((TypeData) o).m_type.equalsIgnoreCase(m_type);
			else return false;
		}
		@Override
		public int hashCode() {
			return 219 + Objects.hashCode(this.m_type);
		}
	}
	final class TypeModel extends TableModelSb {
		public TypeModel(ColumnSpec[] cols) {
			super(cols);
			setModifyPolicy((e) -> {
				if (form.currentKey() == null)
					return EnumSet.noneOf(Modify.class);
				else
					return TableModelSb.insertDeleteModes;
			});
		}
		@Override
		public final void onEditStart(boolean ok) throws ValidationException {
			// With ok false (the load phase) the rows are rebuilt from the archive pairings for
			// the form's ID; passing null for the series list collects types only.
			if (!ok) {
				clearRows();
				String code = form.getID();
				ArrayList<String> types = new ArrayList<>();
				KeyCEST.collectIds(Components_2.instance().compsArchive, code, null, types);
				for (String type: types)
					addRow(new TypeData(type));
			}
		}
		
		@Override
		public final boolean isCellEditable(int row, int col) { return false; }

		@Override
		public final void showEditor(boolean add, TableData elem) throws ValidationException {
			// Adding reads the current selection of selectionList, which sits in this model's data
			// panel, and does not use elem.
			if (add) {
				List<FileEntry> entries = selectionList.getSelectedValuesList();
				boolean mod = false;
				for (FileEntry entry: entries) {
					FileEntry f;
					// Only file entries become rows; other entries in the selection are skipped.
					if ((f = entry).isFile()) {
						String p = (String) f.value;
						// store the path relative to the typology folder, with forward slashes
						this.addRow(new TypeData(p.substring(typology.description().length() + 1)
								.replace('\\', '/')));
						mod = true;
					}
				}
				// The table is refreshed only once, after the loop, and only if some row was
				// added.
				if (mod) this.fireTableDataChanged();
			}
		}
	}
	final class SeriesModel extends SeriesTableModel {
		public SeriesModel(ColumnSpec[] cols) {
			super(cols);
			setModifyPolicy((e) -> {
				if (form.currentKey() == null)
					return EnumSet.noneOf(Modify.class);
				else
					return TableModelSb.insertDeleteModes;
			});
		}
		@Override
		public final void onEditStart(boolean ok) throws ValidationException {
			String code = form.getID();
			if (!ok) {
				ArrayList<String> seriesIds = new ArrayList<>();
				// Passing null for the types list collects series only; each id is wrapped as a
				// row in place of the old rows.
				KeyCEST.collectIds(Components_2.instance().compsArchive, code, seriesIds, null);
				replaceRows(seriesIds.stream().map(TableData.Wrapper<String>::new));
			}
		}
	}
	private final JLabel codeLabel = new JLabel();
	private final JList<FileEntry> selectionList = new JList<FileEntry>();
	private final ItemModel ittModel = new ItemModel(itemColumns);
	private final TypeModel typeModel = new TypeModel(typeColumns);
	private final DataTable typeTable = new DataTable(typeModel);
	private final SeriesModel seriesModel = new SeriesModel(seriesColumns);
	private final DataTable seriesTable = new DataTable(seriesModel);

	public CEMain(CEView view) {
		super(new BorderLayout());
		this.setTitle(Components_2.resources.getString("CE"));
		this.form = view;
		JPanel innerPane = new JPanel(new GroupedFlowLayout(2, true));
		JPanel innerPane1 = new JPanel();
		JPanel checkPanel;
		innerPane1.setLayout(new BoxLayout(innerPane1, BoxLayout.X_AXIS));
		this.add(innerPane, BorderLayout.NORTH);
		this.add(innerPane1, BorderLayout.CENTER);
		// Builds the fields declared in CEView, spread over both panels.
		this.createControlsIn(CEView.class, Components_2.resources, innerPane, innerPane1);
		view.editableComponents.add(this.findComponent("m_code"));
		innerPane.add(new JLabel("N"));
		innerPane.add(codeLabel);
		setEditableByName("m_recordm_norm", true);
		// The combo items follow CEInfo.classes, so paste can restore the selection by index.
		setListModel("m_recordm_testingMode", new DefaultComboBoxModel(CEInfo.classes));
		setTableModel("m_recordm_itt", ittModel);
		innerPane1.add(new JScrollPane(typeTable));
		innerPane1.add(new JScrollPane(seriesTable));
		DataPanel testPanel = ittModel.getDataPanel();
	    DataPanel.createControlsIn(Itt.class, Components_2.resources, testPanel);
	    testPanel.setEditableByName("name", true);
	    if (ittNames != null)
	    	testPanel.setListModel("name", new DefaultComboBoxModel<Object>(ittNames));
	    testPanel.setEditableByName("m_lab", true);
		selectionList.setCellRenderer(new ItemCellRenderer<FileEntry>(JLabel.LEFT));
		// The lambda supplies null for each entry.
		selectionList.setModel(new SelectableListModel<FileEntry>(FileEntry.listEntries(typology, (f) -> { return null; })));
		// The file list goes into the type model's data panel, where TypeModel.showEditor reads
		// its selection.
		checkPanel = typeModel.getDataPanel();
		checkPanel.add(new JScrollPane(selectionList));
	}
	@Override
	public final void paste() {
		ArrayList list;
		// The list holds the entries that isModified adds: 0 width, 1 height, 2 norm, 3 descr_1, 4
		// testing-mode index, 5 descr_0, 6 item rows; descr_0 and the mode index are not in field
		// order.
		if ((list = Components_2.instance().toolBarHelper.getByClass(this)) != null) {
			((JTextField)findTypedComponent("m_recordm_width")).setText(list.get(0).toString());
			((JTextField)findTypedComponent("m_recordm_height")).setText(list.get(1).toString());
			((SearchComboBox)findTypedComponent("m_recordm_norm")).setSelectedItem(list.get(2));
			((JTextField)findTypedComponent("descr_1")).setText(list.get(3).toString());
			((JTextField)findTypedComponent("descr_0")).setText(list.get(5).toString());
			((JComboBox)findTypedComponent("m_recordm_testingMode")).setSelectedIndex((Integer) list.get(4));
			ittModel.clearRows();
			// The rows are added straight into the backing list, so the table must be told by the
			// fire call below.
			ittModel.getRows().addAll((ArrayList) list.get(6));
			ittModel.fireTableDataChanged();
		}
	}
	@Override
	public final boolean isModified() {
		// Returns true once the snapshot is stored and false only if a NumberFormatException is
		// thrown.
		try {
			MultiValueMap data;
			data = Components_2.instance().toolBarHelper;
			// The old entries are removed first, so each call leaves exactly seven entries in the
			// order paste expects.
			data.removeByClass(this);
			data.addByClass(this, ((JTextField)findTypedComponent("m_recordm_width")).getText());
			data.addByClass(this, ((JTextField)findTypedComponent("m_recordm_height")).getText());
			data.addByClass(this, ((SearchComboBox)findTypedComponent("m_recordm_norm")).getSelectedItem());
			data.addByClass(this, ((JTextField)findTypedComponent("descr_1")).getText());
			data.addByClass(this, ((JComboBox)findTypedComponent("m_recordm_testingMode")).getSelectedIndex());
			data.addByClass(this, ((JTextField)findTypedComponent("descr_0")).getText());
			// The rows are placed in a new list, so later changes to the table's row list do not
			// affect the stored snapshot.
			ArrayList<Object> newList = new ArrayList<Object>(); newList.addAll(ittModel.getRows());
			data.addByClass(this, newList);
		} catch (NumberFormatException nfe) { return false; }
		return true;
	}
	@Override
	public final void onCommit(boolean ok) throws ValidationException {
		KeyCE code = (KeyCE)form.currentKey();
		CEView view = (CEView) this.form;
		// Load phase: the archive is read for the norm and lab combos, and the label shows the
		// key's offset plus one (offset 0 shows "1").
		if (!ok) {
			setListModel("m_recordm_norm", KeyR.buildCombo(Components_2.instance().compsArchive, false, CompsArchive.Idxs.Nor));
			codeLabel.setText(Integer.toString(1 + code.getOffset()));
			this.ittModel.getDataPanel().setListModel("m_lab",
					KeyR.buildCombo(Components_2.instance().compsArchive, false, CompsArchive.Idxs.Lab));
		}
		// Fields and both lists are transferred in the same direction as ok before the checks
		// below read them.
		transferFields(ok, this.form, new String[0]);
		syncTable(typeModel, ok);
		syncTable(seriesModel, ok);
		// The checks run in order: items, then types, then series; the first empty list stops the
		// commit with its message.
		if (ok) {
			if (view.m_record.m_itt.isEmpty())
				throw new ValidationException(Components_2.resources.getString("Sel_Prova"));
			if (typeModel.getRowCount() == 0)
				throw new ValidationException(Components_2.resources.getString("Sel_type"));
			if (seriesModel.getRowCount() == 0)
				throw new ValidationException(Components_2.resources.getString("No_Ass"));
			code.setId(view.m_code);
			// When the form is in editing mode, a code already in the archive is rejected before
			// anything is written.
			if (this.form.editing && code.isIn(Components_2.instance().compsArchive))
				throw new ValidationException(Components_2.resources.getString("Code_exists"));
			// The two description strings are stored as one, joined by a newline.
			code.set(Components_2.instance().compsArchive, view.m_record, view.descr[0] + '\n' + view.descr[1], this.form.editing);
			// All old pairings for the ID are removed before new ones are made, so deleted rows do
			// not remain; with 2 types and 3 series, six KeyCEST keys are created.
			Components_2.instance().compsArchive.removeCest(this.form.getID());
			for (TypeData type: (List<TypeData>) typeModel.getRows())
				for (TableData.Wrapper<String> series: (List<TableData.Wrapper<String>>) seriesModel.getRows())
					(new KeyCEST(series.get(), type.m_type, this.form.getID())).isRegistered(Components_2.instance().compsArchive);
		}
	}
}
