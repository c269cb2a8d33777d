/*
 * A Swing table model that shows a list of row objects, reading and writing each cell by column
 * index through a per-class FieldsInfo lookup, and that handles sorting, row editing, copying,
 * searching, printing and column layout in response to mouse events on the header and rows. Header
 * clicks set sortColumn and sortAscending, which the sortRows comparator reads at compare time. A
 * per-row modifyPolicy decides which operations and popup entries are offered. Row editing goes
 * through editRowDialog, which shows the shared dataPanel, restores the record on cancel, and on
 * confirmation runs validateRow and then commitRow. buildColumns adds columns to table, so table
 * must be set before it runs.
 */
package com.mirivia.swingEx.table;

import com.mirivia.printing.Arrange;
import com.mirivia.printing.ColumnDef;
import com.mirivia.printing.RowWriter;
import com.mirivia.swingEx.EditorWidget;
import com.mirivia.swingEx.AutoCompleteField;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Parameters;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 
 * DataClass classe che deve implementare TableData e che codifica i valori da
 *           inserire in tabella. .
 */	
public class TableModelSb<T extends TableData> extends AbstractTableModel {
	/**
	 * Bundle for the edit dialog titles and for the duplicate-row message raised by validateRow.
	 */
	private static ResourceBundle res = ResourceBundle
			.getBundle("com.mirivia.utils.Res");
	/**
	 * Labels for the new-row dialog: index 0 confirms, index 1 confirms and reopens for another
	 * row, and the last index cancels, as editRowDialog reads them by position.
	 */
	private static String[] optionsWithContinue = {
			ResourceHandler.String.BTN_OK.toString(), ResourceHandler.String.BTN_CONT.toString(),
			ResourceHandler.String.BTN_CANCEL.toString() };
	/**
	 * Labels for editing an existing row; the last index is the cancel choice.
	 */
	private static String[] optionsOkCancel = {
			ResourceHandler.String.BTN_OK.toString(),
			ResourceHandler.String.BTN_CANCEL.toString() };
	/**
	 * Single label used when the row's policy holds avoidCancel; with one option editRowDialog
	 * always treats the answer as confirm, even when the dialog is closed.
	 */
	private static String[] optionsOk = { ResourceHandler.String.BTN_OK.toString() };
	/**
	 * Header icons that onHeaderMouse places on the sorted column only, according to
	 * sortAscending.
	 */
	private static ImageIcon sortUpIcon = new ImageIcon(
			TableModelSb.class.getResource("/com/mirivia/img/SortUp.gif")), sortDownIcon = new ImageIcon(
			TableModelSb.class.getResource("/com/mirivia/img/SortDown.gif"));
	/**
	 * Ready-made flag set for policies passed to setModifyPolicy.
	 */
	public static final EnumSet<Modify> insertDeleteModes = EnumSet.of(
			Modify.canDelete, Modify.canInsert);
	public static final EnumSet<Modify> insertDeleteEditModes = EnumSet.of(
			Modify.canDelete, Modify.canInsert, Modify.canEdit);

	static {
		EnumSet.of(Modify.canInsert, Modify.canEdit);
	}
	
	/**
	 * flags
	 *
	 */
	public enum Modify { 
		/**
		 * Lets a header click that is neither button 1 nor control-click open the new-row dialog.
		 */
		canInsert,
		/**
		 * Adds the delete entry to the row popup.
		 */
		canDelete, 
		/**
		 * Allows row editing, and in the header policy adds the modify button to the search
		 * dialog.
		 */
		canEdit,
		/**
		 * Adds copy to the row popup, and paste to the header popup once a row has been copied.
		 */
		canCopy,
		/**
		 * Adds the read entry to the header popup.
		 */
		canRead, 
		/**
		 * In the header policy, makes a left click on a header leave the sort unchanged.
		 */
		avoidSort, 
		/**
		 * In the header policy, leaves search and select out of the header popup.
		 */
		avoidSearch, 
		/**
		 * Makes the edit dialog for that row show only the OK button.
		 */
		avoidCancel
	}
		
	/**
	 * Operazioni in popup edit
	 * @ignore
	 */
	public enum Op {toScroll, cont}

	/**
	 * numero di colonna in cui la tabella è ordinata
	 */
	public int sortColumn = -1;
	

	/**
	 * Read by the comparator; flipped when the same header is clicked again, and reset to true
	 * when the column changes.
	 */
	private boolean sortAscending = true;
	/**
	 * Print layout built on the first printTable call and reused afterwards.
	 */
	Arrange arrange = null;
	/**
	 * righe
	 */
	List<T> rows;
	/**
	 * Built once in the constructor; it reads sortColumn and sortAscending on each compare, so a
	 * header click needs no new comparator.
	 */
	private final Comparator<T> sortRows;
	/**
	 * One spec per model column, indexed by model column number.
	 */
	ColumnSpec columns[];
	protected DataTable table;
	/**
	 * riga copiata
	 */
	T copiedRow = null;

	/* pannelli di ricerca e selezione */
	JPanel searchPanel = null;
	/**
	 * Lists the column specs in the search dialog; its model is rebuilt on each search.
	 */
	JComboBox<ColumnSpec> searchCombo = new JComboBox<ColumnSpec>();
	/**
	 * Created only when the constructor gets non-null columns.
	 */
	AutoCompleteField searchField;
	JPanel selectPanel = null;
	/**
	 * Holds the distinct cell texts of one column, refilled by selectRowsByValue.
	 */
	JComboBox<String> selectCombo = new JComboBox<String>();

	
	
	final JFileChooser fileChooser = new JFileChooser();
	/**
	 * Used to instantiate a new row when createRow returns null; when it is also null, the new-row
	 * dialog works on a null record.
	 */
	protected Class<T> clazz;
	/**
	 * Returns true when two rows count as duplicates; checked only when saving from the edit
	 * dialog.
	 */
	private BiPredicate<T, T> duplicateTest;
	/**
	 * Applied to each row handed to setRows.
	 */
	private Consumer<T> rowAddedHandler;
	
	/**
	 * The default grants no flags, so popups, editing and insertion stay disabled until
	 * setModifyPolicy is called.
	 */
	private IntFunction<EnumSet<Modify>> modifyPolicy = (r) -> EnumSet.noneOf(Modify.class);


	/**
	 * @param columns
	 */
	public TableModelSb(final ColumnSpec[] columns) {
	    this(columns, null, null);
	}
	
	public TableModelSb(final ColumnSpec[] columns, Class<T> dataClass) {
	    this(columns, null, dataClass);
	}
	
	/**
	 * costruttore
	 * 
	 * @param columns
	 *            specifiche delle colonne della tabella
	 * @param data
	 *            elenco degli oggetti da visualizzare
	 * @param dataClass
	 *            classe dei dati
	 */
	private TableModelSb(final ColumnSpec[] columns, final List<T> data,
                         Class<T> dataClass) {
        // The data parameter is not read; rows always starts as a new empty list.
        this.clazz = dataClass;
		rows = new ArrayList<>();
		this.columns = columns;
		sortRows = (arg0, arg1) -> {
            Object val1 = getCellValue(arg0, sortColumn), val2 = getCellValue(arg1, sortColumn);
            Comparable smp1, smp2;
            // A null cell sorts before any value when ascending and after it when descending; two
            // nulls are equal.
            if (val1 == null)
                return val2 == null ? 0 : sortAscending ? -1 : 1;
            else if (val2 == null)
                return sortAscending ? 1 : -1;
            int retVal;
            // RenderableValue cells sort by their sort key, Comparable values by themselves and
            // anything else by its toString text.
            if (val1 instanceof RenderableValue) {
                smp1 = ((RenderableValue) val1).getSortKey();
            } else
            if (val1 instanceof Comparable<?>)
                smp1 = (Comparable<?>) val1;
            else
                smp1 = val1.toString();
            if (val2 instanceof RenderableValue) {
                smp2 = ((RenderableValue) val2).getSortKey();
            } else if (val2 instanceof Comparable<?>)
                smp2 = (Comparable<?>) val2;
            else
                smp2 = val2.toString();
            // A null sort key is placed by the same rule as a null cell.
            if (smp1 == null)
                return smp2 == null ? 0 : sortAscending ? -1 : 1;
            else if (smp2 == null)
                return sortAscending ? 1 : -1;
            // The keys are compared by their own compareTo, so all values in one column are
            // expected to be mutually comparable.
            retVal = smp1.compareTo(smp2);
            // For example, keys 3 and 5 give a negative result ascending and a positive one
            // descending.
            if (!sortAscending)
                retVal = -retVal;
            return retVal;
        };
		if (columns != null) {
			// The search field needs the column list, so it is built only when columns exist.
			searchField = new SearchField(this);
		}

	}
	
	/**
	 * Row -1 stands for the header and for a row not yet created; the policy decides the flags per
	 * index.
	 */
	final boolean allow(int _row, Modify modify) {
		return modifyPolicy.apply(_row).contains(modify);
	}
	
	/**
	 * Imposta i permessi di modifica per una riga
	 * @param policy
	 */
	public final void setModifyPolicy(IntFunction<EnumSet<Modify>> policy) { modifyPolicy = policy; }
	/**
	 * handler di aggiunta di riga
	 * @param rowAddedHandler
	 */
	public final void setRowAddedHandler(Consumer<T> rowAddedHandler) {
		this.rowAddedHandler = rowAddedHandler;
	}
	/**
	 * test di duplicazione
	 * @param duplicateTest
	 */
	public final void setDuplicateTest(BiPredicate<T, T> duplicateTest) {
		this.duplicateTest = duplicateTest;
	}

	/**
	 * @param data
	 *            dato
	 * @param c
	 *            colonna desiderata
	 * @return valore estratto
	 */
	private static Object getCellValue(final TableData data, final int c) {
		try {
			// Enum and Number rows are their own value in every column, with no field lookup.
			if (data.getClass().isEnum()  || Number.class.isAssignableFrom(data.getClass()))
				return data;
			final FieldsInfo fi = FieldsInfo.of(data.getClass());
			// A class that FieldsInfo cannot describe yields null cells.
			if (fi == null) 
				return null;
			return fi.getValue(data, c);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// Reflection failures are logged and the cell reads as null.
			AppUtils.logError(e);
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(final Object aValue, final int r, final int c) {
		// Writes to rows outside the list are ignored silently.
		if (r < 0 || r >= getRowCount()) 
			return;
		final TableData data = rows.get(r);
		try {
			try {
				final FieldsInfo fi = FieldsInfo.of(data.getClass());
				if (fi == null) 
					return;
				// When FieldsInfo reports that nothing was set, no hook runs and no event fires.
				if (!fi.setValue(data, aValue, c))
					return;
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// A reflection failure is only logged; the hook and the cell event still follow.
				AppUtils.logError(e);
			}
			// The hook can reject the change with ValidationException; the value already written
			// to the row stays and the user sees the error.
			onCellChanged(r, c, (T) data);
			fireCellChange(r, c);
		} catch (NumberFormatException| ValidationException e) {
			AppFrame.getInstance().error(e.getMessage(), null);
		}
	}
	
	/**
	 * Notifica al modello dati l'avvenuta modifica in un cella
	 * @param r
	 * @param c
	 * @param data
	 * @throws ValidationException 
	 * @throws NumberFormatException 
	 */
	protected void onCellChanged(int r, int c, T data) throws ValidationException {
		
	}
	
	/**
	 * @return sempre {@code null}
	 */
	protected static String defaultTitle()	{
		return null;
	}
	
	/**
	 * row < 0 means a row was appended, so an insert event is fired for the last row; col < 0
	 * means the whole row changed, so the whole table is refreshed; otherwise only one cell.
	 */
	private void fireCellChange(final int row,  final int col) {
		if (row < 0) {
			final int lastRow = getRowCount() - 1;
			fireTableRowsInserted(lastRow, lastRow);
		} else if (col < 0)
			fireTableDataChanged();
		else fireTableCellUpdated(row, col);
	}

	/**
	 * dataPanel per finestra di edit
	 */
	public final DataPanel getDataPanel() {
		return dataPanel;
	}
	
	/**
	 * Default edit panel; showEditor moves values between it and the record.
	 */
	private DataPanel dataPanel = new DataPanel(new GroupedFlowLayout());
	
	/**
	 * @param dataPanel
	 *            dataPanel per finestra di edit
	 */
	public final void setDataPanel(DataPanel dataPanel) {
		this.dataPanel = dataPanel;
	}

	/**
	 * @param data
	 *            elenco dei dati da collegare alla tabella.
	 */
	public final void setRows(final List<T> data) {
		// The handler runs on every row before the list is installed; the list itself is kept, not
		// copied.
		if (rowAddedHandler != null && data !=null)
			data.stream().forEach(rowAddedHandler);
		rows = data;
		this.fireTableDataChanged();
	}
	
	public final void replaceRows(Stream<T> data) {
		// Keeps the same list object and does not call rowAddedHandler.
		rows.clear();
		rows.addAll(data.collect(Collectors.toList()));
		this.fireTableDataChanged();
	}

	/**
	 * @return elenco dei dati collegati alla tabella.
	 */
	public final List<T> getRows() {
		// The live list; changes to it fire no events.
		return rows;
	}

	/**
	 * @param index
	 *            indice della riga desiderata
	 * @return pointer al dato all'indice desiderato
	 */
	public final T getRow(final int index) {
		// Returns null rather than throwing for an index out of range.
		if (index < 0 || index >= getRowCount()) 
			return null;
		return rows.get(index);
	}
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(final int r, final int c) {
		// Out-of-range rows render as an empty string.
		if (r < 0 || r >= getRowCount()) 
			return "";
		return getCellValue(rows.get(r), c);
	}

	/**
	 * vuota tutti gli elementi dalla lista
	 */
	public final void clearRows() {
		// Fires no event, as addRow does not either; callers must notify the view.
		rows.clear();
	}

	/**
	 * Aggiunge un record alla tabella
	 * @param data da aggiungere
	 */
	public final void addRow(T data) {
		rows.add(data);
	}

	/**
	 * @return true se si sta editando la tabella
	 */
	public final boolean isEditing() {
		if (table != null && table.isEditing()) 
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		// After setRows(null) the table counts as empty.
		if (rows == null) 
			return 0;
		return rows.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(final int col) {
		// Columns past the specs fall back to AbstractTableModel's default names.
		if (columns != null && col < columns.length)
			return columns[col].title;
		return super.getColumnName(col);
	}
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		if (columns == null) 
			return 0;
		return columns.length;
	}
	/**
	 * @param col
	 *            Imposta il nome della colonna <code>col</code>.
	 * @param name
	 *            Nome della colonna.
	 */
	public final void setColumnName(final int col, final String name) {
		// The spec is indexed by model column while the header column is taken by view position
		// col; they match only when columns have not been moved.
		if (columns != null && col < columns.length)
			columns[col].title = name;
		final JTableHeader header = table.getTableHeader();
	    final TableColumnModel colModel = header.getColumnModel();
		TableColumn column = colModel.getColumn(col);
		column.setHeaderValue(name);
		header.repaint();
	}

	/**
	 * ordina le righe secondo la colonna di ordinamento corrente.
	 */
	public final void sortRows() {
		// Nothing is sorted until a header click sets sortColumn.
		if (sortColumn >= 0)
			Collections.sort(rows, sortRows);
	}


	/**
	 * Non esegue alcuna operazione.
	 */
	public static void setup() {
	}

	
	/**
	 * rimuove la riga indirizzata
	 * @param row riga da rimuovere
	 */
	protected void removeRow(int row) { 
		rows.remove(row);
		fireTableRowsDeleted(row, row);
	}
	
	/**
	 * The hook runs first with column -1, so a ValidationException stops the commit before a new
	 * row is added. A new row is appended and then re-sorted; when sorted, row 0 is passed so
	 * fireCellChange refreshes the whole table, since the new position is unknown; when unsorted,
	 * -1 fires an insert event for the last row.
	 */
	private void commitRow(int row, T data) throws ValidationException {
		onCellChanged(row, -1, data);
		if (row < 0) {
			addRow(data);
			sortRows();
		}
		fireCellChange(row < 0 && sortColumn >= 0 ? 0 : row, -1);
	}
	
	/**
	 * Trasferisce i dati tra il pannello di modifica e il record
	 * @param preset true se vanno trasferiti dal data panel al record
	 * @param data record di riferimento
	 * @throws ValidationException
	 */
	public void showEditor(boolean preset, T data) throws ValidationException {
		// In editRowDialog, false fills the panel from the record and true writes the panel back
		// into it.
		dataPanel.transferFields(preset, data, new String[0]);
	}
	
	/**
	 * @return nuova riga da modificare; {@code null} per default.
	 */
	public T createRow() throws ValidationException { return null; }
	
	
	
	
	/**
	 * Lancia l'editor di riga per modificare o creare l'oggetto <code>row</code>.
	 * @param row riga identificativa
	 * @return
	 *         insieme di cui indica come procedere al termine dell'edit
	 */
	protected EnumSet<Op> editRowDialog(final int row) {
		T data;
		try {
			if (row < 0) {
				// A new record comes from createRow, or from the no-argument constructor of clazz;
				// failure returns an empty set.
				data = createRow();
				if (data == null  && clazz != null)
					data = clazz.newInstance();
			} else
				data = getRow(row);
			showEditor(false, data);
		} catch (InstantiationException | IllegalAccessException | ValidationException e2) {
			return EnumSet.noneOf(Op.class);
		}
		final T current = data;
		// valori del record in tabella, che li riprende se la modifica viene annullata
		final Field[] fields = row < 0 ? new Field[0] : Arrays.stream(current.getClass().getDeclaredFields())
				.filter(f -> (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0).toArray(Field[]::new);
		final Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
			try {
				fields[i].setAccessible(true);
				values[i] = fields[i].get(current);
			} catch (IllegalAccessException e) {
				// Unreadable fields are nulled out and skipped when restoring.
				fields[i] = null;
			}
		// For a new row this asks the header policy, since row is -1.
		boolean avoidCancel = allow(row, Modify.avoidCancel);
		String[] options = row < 0 ? optionsWithContinue : avoidCancel ? optionsOk : optionsOkCancel;
		// The dialog reopens after each validation error until the user confirms valid data or
		// cancels.
		for(;;) {
			int choice = JOptionPane
					.showOptionDialog(
							null,
							dataPanel,
							row < 0 ? res.getString("Vuoi_aggiungere_una")
									: res.getString("Modificare"), -1, -1, null, options,
							Boolean.valueOf(System.getProperty(
									"UseDefaultButton", "true")) ? options[0]
									: null);
			final EnumSet<Op> retVal;
			if (options.length == 1)
				retVal = EnumSet.noneOf(Op.class);
			else if ((choice == options.length - 1) 
					|| (choice == -1)) {
				for (int i = 0; i < fields.length; i++)
					if (fields[i] != null)
						try {
							fields[i].set(current, values[i]);
						} catch (IllegalAccessException e) {
						}
				return null;
			}
			else if (choice == 0)
				retVal = EnumSet.noneOf(Op.class);
			else
				retVal = EnumSet.of(Op.cont);
			try {
				// validateRow writes the panel into the record before the duplicate test.
				validateRow(true, data);
				// With no record to commit, only a continue request is kept.
				if (data == null)
					retVal.retainAll(EnumSet.of(Op.cont));
				else {
					commitRow(row, data);
					// toScroll asks the caller to bring the new row into view.
					retVal.add(Op.toScroll);
				}
				return retVal;
			} catch (ValidationException e1) {
				AppFrame.getInstance().error(e1.getMessage(), null);
			}
		}
	}

	public void onEditStart(boolean start) throws ValidationException { }

	/**
	 * Trasferisce i dati tra il pannello di modifica e il record e, se vanno
	 * registrati, verifica che il record non duplichi un'altra riga.
	 * @param forSave true se i dati vanno trasferiti dal data panel al record
	 * @param data record di riferimento
	 * @throws ValidationException
	 */
	protected void validateRow(boolean forSave, T data) throws ValidationException {
		showEditor(forSave, data);
		// The row being edited is skipped by identity, so it is compared only against the other
		// rows.
		if (forSave && duplicateTest != null && rows.stream().anyMatch(old -> old != data && duplicateTest.test(old, data)))
			throw new ValidationException(res.getString("Element_exists"));
	}
	
    /**
     * @return sempre {@code null}
     */
	public static TableData createDefaultRow() throws ValidationException { return null; }
	
	
	/**
	 * Text of a cell used for printing and value selection: wrapped values give their sort key
	 * text, other values go through Utils.toDisplayString.
	 */
	String cellText(int r, int c) {
		Object v = getValueAt(r, c);
		if (v instanceof RenderableValue) {
			RenderableValue val = (RenderableValue) v;
			Comparable<?> p = val.getSortKey();
			return p == null ? null : p.toString();
		} else if (v instanceof SortableValue) {
			Object txt = ((SortableValue<?>) v).sortKey;
			return txt == null ? null : txt.toString();
		} else
	return Utils.toDisplayString(v);
	}
	
	/**
	 * @param row dato della riga
	 * @return testo del tooltip della riga; {@code null} per default
	 */
	public String getToolTip(T row) { return null; }

	/**
	 * identità
	 */
	public static Object identity(Object o) { return o; }

	final void onHeaderMouse(MouseEvent e) {
		final DataTable table = this.table;
		final TableColumnModel colModel = table.getColumnModel();
		// The click position gives the view column, which is mapped to the model column the
		// comparator uses.
		final int columnModelIndex = colModel
				.getColumnIndexAtX(e.getX()), modelIndex = colModel.getColumn(
				columnModelIndex).getModelIndex();
		// Header operations use the policy for row -1.
		EnumSet<Modify> flags = modifyPolicy.apply(-1);
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (modelIndex < 0 || flags.contains(Modify.avoidSort))
				return;
			if (sortColumn == modelIndex)
				sortAscending = !sortAscending;
			else {
				sortColumn = modelIndex;
				sortAscending = true;
			}

			// Each view column's header renderer is cast to JLabel; buildColumns installs a
			// HeaderRenderer on every column.
			for (int col = 0; col < getColumnCount(); col++) {
				final TableColumn column = colModel.getColumn(col);
				final int index = column.getModelIndex();
				final JLabel renderer = (JLabel) column.getHeaderRenderer();
				renderer.setIcon(index == sortColumn ? sortAscending ? sortUpIcon : sortDownIcon
												: null);
			}

			table.getTableHeader().repaint();
			// Tells the view that the whole table changed, so rows are redrawn with the new sort
			// state.
			table.tableChanged(new TableModelEvent(TableModelSb.this));
			table.repaint();
		} else if (e.isControlDown()) {
			if (modelIndex < 0)
				return;
			final JPopupMenu menu = new JPopupMenu();
			if (flags.contains(Modify.canCopy) && copiedRow != null) {
				PasteColumnAction paste = new PasteColumnAction(this,
				        ResourceHandler.String.BTN_PASTE.toString());
				paste.putValue("Col", modelIndex);
				menu.add(paste);
			}
			menu.add(new PrintTableAction(this,
					ResourceHandler.String.BTN_PRINT.toString()));
			menu.add(new SaveTableAction(this,
					DataTable.bundle.getString("SaveTable")));
			if (!flags.contains(Modify.avoidSearch)) {
				SearchColumnAction search = new SearchColumnAction(this,
						DataTable.bundle.getString("Search"));
				search.putValue("Col", modelIndex);
				menu.add(search);
				SelectRowsAction select = new SelectRowsAction(this,
						ResourceHandler.String.BTN_SEL.toString());
				select.putValue("Col", modelIndex);
				menu.add(select);
			}
			if (flags.contains(Modify.canRead))
				menu.add(new ReadTableAction(this, DataTable.bundle.getString("ReadTable")));
			menu.show(table, e.getX(), e.getY());
		} else if (flags.contains(Modify.canInsert)) {
			EnumSet<Op> op;
			boolean toScroll, cont;
			do {
				if ((op = editRowDialog(-1)) == null)
					return;
				toScroll = op.contains(Op.toScroll);
				cont = op.contains(Op.cont);
			} while (cont);
			if (toScroll)
				table.scrollRectToVisible(table.getCellRect(
								TableModelSb.this.getRowCount() - 1, 0, true));
		}
	}
	final void onRowMouse(final MouseEvent e) {
		final int table_row = table.rowAtPoint(e.getPoint());
		if (table_row < 0) 
			return;
		if (e.getButton() == MouseEvent.BUTTON1) {
			// A left double click edits directly only with canEdit and neither canDelete nor
			// canCopy; a single left click does nothing here.
			if (e.getClickCount() > 1)
				do {
					EnumSet<Modify> op = modifyPolicy.apply(table_row);
					if (op.isEmpty())
						break;
					table.setRowSelectionInterval(table_row, table_row);
						if (op.contains(Modify.canEdit)) {
						if (op.contains(Modify.canDelete) || op.contains(Modify.canCopy)) { // doppio click solo se non c'è un menu popup
						} else
							editRowDialog(table_row);
					}
				} while (false);
			return;
		}
		EnumSet<Modify> op = modifyPolicy.apply(table_row);
		if (op.isEmpty())
			return;
		table.setRowSelectionInterval(table_row, table_row);
		// A row whose only action is editing opens the editor directly instead of a one-entry
		// popup.
		if (op.contains(Modify.canEdit) && !op.contains(Modify.canDelete) && !op.contains(Modify.canCopy)) {
			editRowDialog(table_row);
			return;
		}
		// The popup carries only the actions the row's flags allow, each tagged with the row
		// index.
		JPopupMenu menu = new JPopupMenu();
		if (op.contains(Modify.canEdit)) {
			ModifyRowAction modify = new ModifyRowAction(this,
					ResourceHandler.String.BTN_MOD.toString());
			modify.putValue("Row", table_row);
			menu.add(modify);
		}
		if (op.contains(Modify.canDelete)) {
			DeleteRowAction delete = new DeleteRowAction(this,
		            ResourceHandler.String.BTN_DEL.toString());
			delete.putValue("Row", table_row);
			menu.add(delete);
		}
		if (op.contains(Modify.canCopy)) {
			CopyRowAction copy = new CopyRowAction(this,
					ResourceHandler.String.BTN_COPY.toString());
			copy.putValue("Row", table_row);
			menu.add(copy);
		}
		menu.show(table, e.getX(), e.getY());
	}
	
	/**
	 * Seleziona la riga indicata
	 * @param table_row
	 */
	public final void selectRow(int table_row) {
		table.setRowSelectionInterval(table_row, table_row);
		table.scrollRectToVisible(table.getCellRect(table_row, 0, true));
	}
	
	
	/**
	 * Column widths and order can come from a saved per-subclass entry in the application's table
	 * store, keyed by the model's simple class name.
	 */
	final void buildColumns() {
		Parameters saved = null;
		Parameters tableData;
		if ((tableData = AppFrame.getInstance().getTableStore()) != null)
			saved = tableData.getChild(getClass().getSimpleName());
		ArrayList<TableColumn> offsets = new ArrayList<>();
		for (int c = 0; c < getColumnCount(); c++) {
			final TableCellRenderer renderer;
			FormattedCellEditor editor = null;
			// Checkbox columns get a checkbox renderer and editor; other columns choose an editor
			// from the spec's component type, and any other type leaves the editor null.
			if (columns[c].checkBox) {
				renderer = new CheckBoxRenderer(null);
				editor = new FormattedCellEditor(new JCheckBox());
			} else {
				renderer = new ValueCellRenderer(this);
				if (columns[c].editorComponent == null) 
					editor = new FormattedCellEditor(new JTextField());
				else if (columns[c].editorComponent instanceof JComboBox)
					editor = new FormattedCellEditor((JComboBox) columns[c].editorComponent);
				else if (columns[c].editorComponent instanceof DatePicker)
					editor = new FormattedCellEditor((DatePicker) columns[c].editorComponent);
				else if (columns[c].editorComponent instanceof EditorWidget)
					editor = new FormattedCellEditor((EditorWidget) columns[c].editorComponent);
				((ValueCellRenderer) renderer)
						.setHorizontalAlignment(columns[c].m_alignment);
			}
			int cell_width = saved == null 
							? columns[c].m_width
							: saved.getInt("Col"+c, 0);
			TableColumn column = new TableColumn(c, cell_width, renderer,
					editor);
			HeaderRenderer headerRenderer = new HeaderRenderer();
			headerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
			column.setHeaderRenderer(headerRenderer);
			if(saved != null) // l'ordine finale delle colonne viene da ColPos
				offsets.add(column);
			else
				table.addColumn(column);	
		}
		if (saved != null) {
			byte[] columnOffsets;
			// ColPos lists, for each view position, the model column to place there; for example
			// {2,0,1} adds column 2 first. Missing entries keep position i.
			if ((columnOffsets = (byte[]) saved.get("ColPos")) != null) {
			 for (int i = 0; i < offsets.size(); i++) {
			   int col = i < columnOffsets.length ? columnOffsets[i] : i;
			   table.addColumn(offsets.get(col));
			   offsets.get(col).setModelIndex(col);
			 }
			}
			else
				offsets.forEach(c -> table.addColumn(c));
		}
	}

	/**
	 * The model argument is not used; the value depends only on the row and column.
	 */
	static Object getColumnValue(TableModelSb sb, TableData data, int col) {
		return getCellValue(data, col);
	}

	/**
	 * Incolla il valore della colonna dalla riga copiata nelle righe selezionate.
	 */
	static void pasteColumn(TableModelSb sb, int col) {
		// Each selected row takes the copied row's value in that column through setValueAt, so
		// every paste runs the hook and fires its own event; cells that are not editable are
		// skipped.
		int[] selectedRows = sb.table.getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			int row = selectedRows[i];
			if (sb.isCellEditable(row, col))
				sb.setValueAt(getCellValue(sb.copiedRow, col), row, col);
		}
	}

	/**
	 * Stampa la tabella.
	 */
	static void printTable(TableModelSb sb) {
		// The layout is built once from the specs: CENTER maps to alignment 2, RIGHT to 1 and
		// anything else to 0; each ColumnDef gets the title and the model column index.
		if (sb.arrange == null) {
			ColumnDef[] layout = new ColumnDef[sb.getColumnCount()];
			for (int i = 0; i < sb.getColumnCount(); i++) {
				ColumnSpec spec = sb.columns[i];
				int align = 0;
				switch (spec.m_alignment) {
				case SwingConstants.CENTER:
					align = 2;
					break;
				case SwingConstants.RIGHT:
					align = 1;
					break;
				default:
					break;
				}
				layout[i] = new ColumnDef(sb.getColumnName(i), align, i, -1);
			}
			ArrayList<ColumnDef[]> layouts = new ArrayList<>();
			layouts.add(layout);
			sb.arrange = new Arrange(layouts, null);
		}
		sb.arrange.print("Table", (Arrange.PrintJob job) -> {
			RowWriter sr = job.writeCurrent("");
			// When the print job gives no writer, nothing is printed.
			if (sr == null)
				return;
			for (int row = 0; row < sb.getRowCount(); row++) {
				Object[] cells = new Object[sb.getColumnCount()];
				final int r = row;
				// Each printed row holds the cell texts of every column.
				Arrays.setAll(cells, c -> sb.cellText(r, c));
				sr.addRow(cells);
			}
		});
	}

	/**
	 * Ricerca un testo nella colonna indicata.
	 */
	static void searchColumn(TableModelSb sb, int col) {
		// The search panel is assembled on first use and reused afterwards.
		if (sb.searchPanel == null) {
			sb.searchPanel = new JPanel();
			sb.searchPanel.add(sb.searchCombo);
			sb.searchPanel.add(sb.searchField);
			sb.searchField.setColumns(20);
		}
		sb.searchCombo.setModel(new DefaultComboBoxModel<>(sb.columns));
		sb.searchCombo.setSelectedIndex(col);
		sb.searchField.setText("");
		// The modify button is offered only when the header policy allows canEdit; choosing it
		// gives choice 1.
		int choice = JOptionPane.showOptionDialog(null, sb.searchPanel, null, -1, JOptionPane.QUESTION_MESSAGE, null,
				sb.allow(-1, Modify.canEdit)
						? new String[] { ResourceHandler.String.BTN_SEL.toString(), ResourceHandler.String.BTN_MOD.toString() }
						: new String[] { ResourceHandler.String.BTN_SEL.toString() }, null);
		AutoCompleteField field = sb.searchField;
		// Empty text skips the search; complete yields a row index, or a negative value when
		// nothing matches.
		int found = field.getText().isEmpty() ? -1 : field.complete(field.getText(), null);
		if (found >= 0) {
			sb.selectRow(found);
			if (choice > 0)
				sb.editRowDialog(found);
		}
	}

	/**
	 * Seleziona le righe che nella colonna indicata hanno il valore scelto.
	 */
	static void selectRowsByValue(TableModelSb sb, int col) {
		if (sb.selectPanel == null) {
			sb.selectPanel = new JPanel();
			sb.selectPanel.add(sb.selectCombo);
		}
		// The combo lists each distinct cell text of the column once, in row order.
		sb.selectCombo.setModel(new ItemListModel<>(IntStream.range(0, sb.getRowCount())
				.mapToObj(r -> sb.cellText(r, col)).distinct()));
		if (AppFrame.getInstance().askOkCancel(sb.selectPanel, null)) {
			sb.table.clearSelection();
			String selected = (String) sb.selectCombo.getSelectedItem();
			IntStream.range(0, sb.getRowCount()).forEach(r -> {
				// Objects.equals lets a null text select the rows whose cell text is also null.
				if (Objects.equals(sb.cellText(r, col), selected))
					sb.table.addRowSelectionInterval(r, r);
			});
		}
	}

	static void copyRow(TableModelSb sb, int row) {
		// The row is kept by reference, so later edits to it change what paste copies.
		sb.copiedRow = (TableData) sb.rows.get(row);
	}
	
}
