package winprice;

import com.mirivia.printing.RowWriter;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.ExtensionFilter;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import winprice.dao.PriceList;
import winprice.dao.TipoListino;

/**
 * The "Listini" tab: the price lists with their type; import of a price list from a csv or xml file,
 * export of the checked price lists and of the descriptions.
 */
@SuppressWarnings("serial")
public final class PriceEstimationPanel extends PrintableDialog {

	/**
	 * Names are bundle keys; indexes 0, 2 and 4 are also used by number in the model and in
	 * reload.
	 */
	private static final String[] columns = {"Export", "Listini", "Active", "Data", "Tipo"};
	/**
	 * Static, so it is created on the first import and shared by every panel.
	 */
	private static JFileChooser fileChooser;
	final PriceListTable table = new PriceListTable();

	/** The table of the price lists, with a check box for the export */
	final class PriceListTable extends JTable {
		ArrayList<PriceList> rows = new ArrayList<>();
		/**
		 * Bits follow row positions, so reload clears them whenever the rows are replaced.
		 */
		BitSet checked = new BitSet();
		final AbstractTableModel model = new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return rows.size();
			}

			@Override
			public int getColumnCount() {
				return columns.length;
			}

			@Override
			public String getColumnName(int col) {
				return WinPrice.bundle.getString(columns[col]);
			}

			@Override
			public Class<?> getColumnClass(int col) {
				// The Boolean class makes Export and Active show as check boxes.
				return col == 0 || col == 2 ? Boolean.class : Object.class;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				// Export stays editable when read-only because it only sets a bit and never
				// updates the database; && binds tighter than ||.
				return col == 0 || !WinPrice.getInstance2().readOnly && (col == 2 || col == 4);
			}

			@Override
			public Object getValueAt(int row, int col) {
				PriceList pl = rows.get(row);
				switch (col) {
					case 0:
						return checked.get(row);
					case 1:
						return pl.toString();
					case 2:
						return pl.isActive();
					case 3:
						return pl.getDate() == null ? "" : Utils.formatShortDate(pl.getDate());
					default:
						// The type is looked up every time the cell is read; an unknown id gives
						// null.
						return WinPrice.getInstance2().database.findById(TipoListino.class, pl.getIdTL()).orElse(null);
				}
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				PriceList pl = rows.get(row);
				try {
					if (col == 0) checked.set(row, (Boolean) value);
					else if (col == 2) pl.setActive((Boolean) value);
					else if (value instanceof SelectableItem) pl.setValue(3, value);
					// Any column but Export writes the row back, even when a Tipo value isn't a
					// SelectableItem and nothing changed.
					if (col > 0) WinPrice.getInstance2().database.update(pl);
				} catch (Exception ex) {
					WinPrice.getInstance2().showException(ex);
				}
			}
		};

		PriceListTable() {
			setModel(model);
		}

		/** Sets the bits of the checked rows, or of the selected rows */
		final void collectSelected(BitSet bits, boolean checkedRows) {
			// Bits already set in the given set are kept; only ones are added.
			if (checkedRows) bits.or(checked);
			else for (int r : getSelectedRows()) bits.set(r);
		}

		final void reload() {
			rows = WinPrice.getInstance2().database.findAll(PriceList.class);
			checked.clear();
			// A new Tipo editor is built on every reload from the current list of types.
			JComboBox<SelectableItem<Integer>> types = new JComboBox<>(WinPrice.getInstance2().database.tipoListinoCombo());
			getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(types));
			model.fireTableDataChanged();
		}
	}

	public PriceEstimationPanel() {
		super();
		setLayout(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton importButton = new JButton(WinPrice.bundle.getString("Import"), WinPrice.iconImportDescriptions);
		importButton.addActionListener(e -> importPriceList());
		JButton exportButton = new JButton(WinPrice.bundle.getString("ExpPL"), WinPrice.iconExportArchive);
		exportButton.addActionListener(e -> new ExportPriceListsTask(this, this).start());
		JButton descrButton = new JButton(WinPrice.bundle.getString("Export"), WinPrice.iconExportDescriptions);
		descrButton.addActionListener(e -> {
			try {
				WinPrice.getInstance2().database.exportDb();
			} catch (Exception ex) {
				WinPrice.getInstance2().showException(ex);
			}
		});
		// Read-only mode disables all three buttons but still shows the table.
		boolean admin = !WinPrice.getInstance2().readOnly;
		importButton.setEnabled(admin);
		exportButton.setEnabled(admin);
		descrButton.setEnabled(admin);
		buttons.add(importButton);
		buttons.add(exportButton);
		buttons.add(descrButton);
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		refresh();
	}

	/** Imports a price list from a csv or xml file, into the selected price list or one named after the file */
	private void importPriceList() {
		if (fileChooser == null) {
			// The chooser opens at the backup file's description.
			fileChooser = new JFileChooser(WinPrice.getInstance2().getBackupFile().description());
			fileChooser.addChoosableFileFilter(new ExtensionFilter("csv", "csv"));
			fileChooser.addChoosableFileFilter(new ExtensionFilter("xml", "xml"));
		}
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File f = fileChooser.getSelectedFile();
		// Text after the last dot, lowercased: "Prices.CSV" gives "csv"; a name without a dot is
		// taken whole.
		String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
		int row = table.getSelectedRow();
		// With no selected row the target is null, and the list is named after the file.
		WinPrice.getInstance2().database.importFile(f, row < 0 ? null : table.rows.get(row), ext);
		refreshContent();
	}

	/** Reloads the price lists */
	final void refresh() {
		try {
			table.reload();
		} catch (RuntimeException ex) {
			// Load failures are only logged, so the constructor still completes.
			AppUtils.logError(ex);
		}
	}

	/** Reloads the price lists after a change of the database */
	final void refreshContent() {
		refresh();
		repaint();
	}

	/** commit(false) reloads the tab */
	@Override
	public void check2(boolean showErrors) {
		// Only the call with showErrors false reloads; with true nothing happens.
		if (!showErrors) refresh();
	}

	@Override
	public final void print() {
		arrange.print(getTitle(), s -> {
			if (s.nextSection()) {
				RowWriter rw = s.addTable(" ");
				// Prints columns 1, 3 and 4; String.valueOf turns the type, possibly null, into
				// text.
				for (int r = 0; r < table.rows.size(); r++)
					rw.addRow(table.model.getValueAt(r, 1), table.model.getValueAt(r, 3), String.valueOf(table.model.getValueAt(r, 4)));
			}
		});
	}
}
