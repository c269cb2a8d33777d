/*
 * Shows a list of series beside an editor for the selected one: a description area and a table
 * with one row per discount class and three tier columns. Selecting a series calls showSeries,
 * which loads its description and discount map from WinPrice.getInstance2().database. Cell edits
 * are written to the database at once, while the description is saved only by its button. The
 * table model reads the shared classes and discounts fields, so both must be replaced before
 * fireTableDataChanged. Printing rereads every series from the database instead of using the map
 * on screen.
 */
package winprice;

import com.mirivia.printing.RowWriter;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import winprice.dao.Discounts;
import winprice.dao.Series;

/**
 * The "Serie" tab: the series with their description, and the discount tiers of the selected series
 * for each discount class; the discounts can be copied to another series.
 */
@SuppressWarnings("serial")
public final class SeriesPanel extends PrintableDialog {

	private final JList<Series> seriesList = new JList<>();
	private final JTextArea description = new JTextArea(3, 30);
	/**
	 * Choices from discountClassChoices; the table rows follow this order, and refresh replaces
	 * the whole list.
	 */
	private List<SelectableItem<Integer>> classes = new ArrayList<>();
	/**
	 * Tiers of the selected series keyed by discount class value; a class with no entry shows
	 * zeros until one of its cells is edited.
	 */
	private Map<Integer, double[]> discounts = new HashMap<>();
	private final DiscountModel discountModel = new DiscountModel();

	/** One row per discount class, one column per tier */
	private final class DiscountModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return classes.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int col) {
			return col == 0 ? WinPrice.bundle.getString("Discount") : WinPrice.bundle.getString("Lbl_Discount") + " " + col;
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return col == 0 ? String.class : Double.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Editing needs a selected series because setValueAt builds the stored row from its
			// name; column 0, the class name, is never editable.
			return col > 0 && !WinPrice.getInstance2().readOnly && seriesList.getSelectedValue() != null;
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (col == 0) return classes.get(row).toString();
			double[] d = discounts.get(classes.get(row).value);
			// Columns 1 to 3 map to array slots 0 to 2; e.g. column 2 of a class with tiers {10,
			// 5, 2} shows 5.
			return d == null ? 0. : d[col - 1];
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// A class without tiers gets a new three-slot array in the map, so later reads show
			// the edited value and zeros in the other slots.
			double[] d = discounts.computeIfAbsent(classes.get(row).value, k -> new double[3]);
			// A null cell value, such as a cleared cell, is stored as 0.
			d[col - 1] = value == null ? 0. : (Double) value;
			// Each cell edit saves the whole three-tier array of that class and series, not just
			// the changed tier.
			WinPrice.getInstance2().database.upsert(new Discounts(classes.get(row).value, seriesList.getSelectedValue().toString(), d));
		}
	}

	public SeriesPanel() {
		super();
		setLayout(new BorderLayout());
		seriesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		seriesList.addListSelectionListener(e -> {
			// Skipping adjusting events avoids a database reload at every intermediate step of a
			// mouse drag.
			if (!e.getValueIsAdjusting()) showSeries();
		});
		JPanel right = new JPanel(new BorderLayout());
		right.add(new JScrollPane(description), BorderLayout.NORTH);
		right.add(new JScrollPane(new JTable(discountModel)), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton save = new JButton(WinPrice.bundle.getString("Descrizione"));
		save.addActionListener(e -> saveDescription());
		JButton copy = new JButton(WinPrice.bundle.getString("CopyDiscounts"), WinPrice.iconDuplicate);
		copy.addActionListener(e -> copyDiscounts());
		save.setEnabled(!WinPrice.getInstance2().readOnly);
		copy.setEnabled(!WinPrice.getInstance2().readOnly);
		buttons.add(save);
		buttons.add(copy);
		right.add(buttons, BorderLayout.SOUTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(seriesList), right), BorderLayout.CENTER);
		refresh();
	}

	/** Reloads series and discount classes */
	private void refresh() {
		// The previous selection is restored by equality, which Series bases on its code alone, so
		// the same series stays selected after the list is rebuilt from new objects.
		Series selected = seriesList.getSelectedValue();
		classes = WinPrice.getInstance2().database.discountClassChoices();
		seriesList.setListData(WinPrice.getInstance2().database.findAll(Series.class).toArray(new Series[0]));
		seriesList.setSelectedValue(selected, true);
		// Called explicitly because restoring a null or vanished selection may raise no selection
		// event, and the table must still follow the new class list.
		showSeries();
	}

	private void showSeries() {
		Series s = seriesList.getSelectedValue();
		description.setText(s == null ? "" : s.getDescription());
		// The map is copied into a new HashMap so setValueAt can add classes without changing the
		// map the database returned.
		discounts = s == null ? new HashMap<>() : new HashMap<>(WinPrice.getInstance2().database.discountsBySeries(s.toString()));
		discountModel.fireTableDataChanged();
	}

	private void saveDescription() {
		Series s = seriesList.getSelectedValue();
		if (s != null) {
			s.setDescription(description.getText());
			WinPrice.getInstance2().database.upsert(s);
		}
	}

	/** Copies the discounts of the selected series to another series */
	private void copyDiscounts() {
		Series src = seriesList.getSelectedValue();
		if (src == null) return;
		JComboBox<Series> target = new JComboBox<>(WinPrice.getInstance2().database.findAll(Series.class).toArray(new Series[0]));
		// Copying happens only when the dialog is confirmed with a target chosen; the source
		// series name is the dialog title.
		if (WinPrice.getInstance2().askOkCancel(target, src.toString()) && target.getSelectedItem() != null)
			WinPrice.getInstance2().database.copyDiscounts(src, (Series) target.getSelectedItem(), null);
	}

	/** commit(false) reloads the tab */
	@Override
	public void check2(boolean showErrors) {
		if (!showErrors) refresh();
	}

	@Override
	public final void print() {
		// Each series becomes one printed row: its code, its description and one text line per
		// discount class it has, with the class followed by its three tiers.
		arrange.print(getTitle(), s -> {
			if (s.nextSection()) {
				RowWriter rw = s.addTable(" ");
				for (Series series : WinPrice.getInstance2().database.findAll(Series.class)) {
					Map<Integer, double[]> d = WinPrice.getInstance2().database.discountsBySeries(series.toString());
					StringBuilder sb = new StringBuilder();
					// Classes with no entry for this series are left out, and the lines follow the
					// order of the current class list.
					for (SelectableItem<Integer> c : classes)
						if (d.containsKey(c.value)) sb.append(c).append(": ").append(Utils.formatDouble(d.get(c.value)[0])).append(' ')
								.append(Utils.formatDouble(d.get(c.value)[1])).append(' ').append(Utils.formatDouble(d.get(c.value)[2])).append('\n');
					rw.addRow(series.toString(), series.getDescription(), sb.toString());
				}
			}
		});
	}
}
