/*
 * A Swing table model that keeps a list of row objects of type T and shows them in a DataTable,
 * reading and writing cells through per-class field info. Header and row clicks drive sorting,
 * popup menus and a modal edit dialog, and a pluggable modes provider decides per row which
 * actions are offered. An edit passes from editRow through showDialog and validateRow, which move
 * data through the DataPanel and check duplicates, to saveRow, which appends, re-sorts and
 * notifies the table. The table field is used unchecked by the selection, header and column code,
 * so it must refer to the owning table before those run. Static helpers take the model as a
 * parameter and work on its shared state: copiedRow, the search and value panels, and the print
 * arrangement.
 */
package com.mirivia.swingEx.table;

import com.mirivia.printing.Arrange;
import com.mirivia.printing.PrintColumn;
import com.mirivia.printing.RowWriter;
import com.mirivia.swingEx.AutoCompleteField;
import com.mirivia.swingEx.BusyIndicator;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.layout.AdaptiveLayout;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Parameters;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableModelSb <T extends TableData> extends AbstractTableModel {
	/**
	 * Bundle for dialog titles and messages, loaded once for the class.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");
 /**
  * Order matters: showEditDialog treats index 0 as the main button and the last index as cancel,
  * so the continue button in the new-row set must stay in the middle.
  */
 private static String newRowButtons[] = { ResourceHandler.String.BTN_OK.toString(), ResourceHandler.String.BTN_CONT.toString(), ResourceHandler.String.BTN_CANCEL.toString()};
 private static String editButtons[] = { ResourceHandler.String.BTN_OK.toString(), ResourceHandler.String.BTN_CANCEL.toString()};
 private static String okButtons[] = { ResourceHandler.String.BTN_OK.toString() };

 /**
  * Icons shown in the header of the sort column, for ascending and descending order.
  */
 private static ImageIcon sortUpIcon = new ImageIcon(TableModelSb.class.getResource("/com/mirivia/img/SortUp.gif"));
 private static ImageIcon sortDownIcon = new ImageIcon(TableModelSb.class.getResource("/com/mirivia/img/SortDown.gif"));

 /**
  * Flags returned by editRow to tell the caller what happened after the dialog closed.
  */
 public enum Op {
  /** Must scroll to last added row */
  toScroll,
  /** Next operation must continue */
  cont
 }

 /**
  * Flags returned by the modes provider for a row index; header actions query it with row -1.
  */
 public enum Modify {
  /** Can add new rows */
  canInsert,
  /** Can delete existing rows */
  canDelete,
  /** Can edit existing rows */
  canEdit,
  /** Items can be copied */
  canCopy,
  /** Can query table contents */
  canRead,
  /** Can't sort */
  avoidSort,
  /** Can't search */
  avoidSearch,
  /** No cancel button in edit row */
  avoidCancel
 }
 public static final EnumSet<Modify> insertDeleteModes = EnumSet.of(Modify.canDelete, Modify.canInsert);
 public static final EnumSet<Modify> editableModes = EnumSet.of(Modify.canDelete, Modify.canInsert, Modify.canEdit);

 static {
  EnumSet.of(Modify.canInsert, Modify.canEdit);
 }

 /**
  * A value of -1 means no sort column has been chosen, and sortRows then leaves the rows as they
  * are.
  */
 private int sortColumn = -1; // Colonna su cui agire per ordinare

 private boolean sortAscending = true; // Se vero ordina in senso ascendente l'ultima colonna su cui hai cliccato
 /**
  * Print layout built by printTable on the first print and reused after that.
  */
 Arrange arrange = null;

 List<T> rows;
 /**
  * Reads sortColumn and sortAscending at compare time, so a change to either one takes effect on
  * the next sortRows call.
  */
 private final Comparator<T> rowComparator;
 ColumnDef columns[];// Colonne
 protected DataTable table; // Tabella per la quale funziona questo TableModelSb
 /**
  * Row set by copyRow; pasteColumn reads its values from here.
  */
 T copiedRow = null;

 JPanel searchPanel = null;
 JComboBox<ColumnDef> columnCombo = new JComboBox<>();
 AutoCompleteField searchField;

 JPanel valuePanel = null;
 JComboBox<String> valueCombo = new JComboBox<>();
 /**
  * Refreshed after a cell is set, a row is removed and each time the edit dialog is confirmed.
  */
 private Refreshable listener = null; // Componente che va aggiornato quando cambia una riga

 final JFileChooser fileChooser = new JFileChooser();

 protected Class<T> clazz;

 public TableModelSb(ColumnDef columns[]) {
  this(columns, null, null);
 }

 public TableModelSb(ColumnDef columns[], Class<T> clazz) {
  this(columns, null, clazz);
 }

 /**
  * Always starts with an empty, modifiable list; the search field is built only when column
  * definitions are given, since it searches by column.
  */
 private TableModelSb(ColumnDef columns[], List<T> rows, Class<T> clazz) {
  this.clazz = clazz;
  this.rows = new ArrayList<T>();
  this.columns = columns;
  rowComparator = (r1, r2) -> {
  final Object v1, v2;
  Comparable k1, k2;

  v1 = getValue(r1, sortColumn);
  v2 = getValue(r2, sortColumn);
  // Nulls sort before values when ascending and after them when descending; two nulls are equal.
  if (v1 == null && v2 == null) {
   return 0;
  }
  if (v1 == null) {
   if (sortAscending) {
    return -1;
   }
   return 1;
  }
  if (v2 == null) {
   if (sortAscending) {
    return 1;
   }
   return -1;
  }
  // The compare key is the RenderableValue sort key, the value itself if Comparable, or else its
  // text.
  if (v1 instanceof RenderableValue) {
   k1 = ((RenderableValue) v1).getSortKey();
  } else if (v1 instanceof Comparable) {
   k1 = (Comparable) v1;
  } else {
   k1 = v1.toString();
  }
  if (v2 instanceof RenderableValue) {
   k2 = ((RenderableValue) v2).getSortKey();
  } else if (v2 instanceof Comparable) {
   k2 = (Comparable) v2;
  } else {
   k2 = v2.toString();
  }
  // Example: values 3 and 7 give a negative result ascending, so 3 comes first; descending flips
  // the sign and 7 comes first.
  int cmp = k1.compareTo(k2);
  if (!sortAscending) {
   cmp = -cmp;
  }
  return cmp;
 };
  if (columns != null) {
   searchField = new SearchField(this);
  }
 }

 /**
  * Asks the modes provider for this row's flags each time, so the answer can change with the row
  * data.
  */
 final boolean hasMode(int row, Modify mode) {
  return modesProvider.apply(row).contains(mode);
 }

 /**
  * The default gives no modes, so activateRow and the row popup do nothing until setModesProvider
  * is called.
  */
 private IntFunction<EnumSet<Modify>> modesProvider = row -> EnumSet.noneOf(Modify.class);

 public final void setModesProvider(IntFunction<EnumSet<Modify>> modesProvider) {
  this.modesProvider = modesProvider;
 }

 /**
  * When null, validateRow skips the duplicate check.
  */
 private BiPredicate<T, T> duplicateChecker;

 public final void setDuplicateChecker(BiPredicate<T, T> duplicateChecker) {
  this.duplicateChecker = duplicateChecker;
 }

 /**
  * Enum and Number rows are their own value in every column; other rows are read through
  * FieldsInfo, and a reflection failure is logged and yields null.
  */
 private static Object getValue(TableData row, int col) {
  FieldsInfo fields;

  try {
   if (row.getClass().isEnum() || Number.class.isAssignableFrom(row.getClass())) {

    return row;
   } else {
    if ((fields = FieldsInfo.forClass(row.getClass())) == null) {
     return null;
    }
    return fields.getValue(row, col);
   }
  } catch (IllegalArgumentException | IllegalAccessException ex) {
   AppUtils.logError(ex);
  }
  return null;
 }

 /*
  * Riscrive uno specifico valore row e col, notificando l'evento a Table, e Listener
  * quest'ultimo semplicemente se non nullo.
  */
 @Override
 public void setValueAt(Object value, int row, int col) {
  // Out-of-range rows are ignored without any notification.
  if (row < 0 || row >= getRowCount()) {
   return;
  }
  TableData r;
  r = rows.get(row);
  try {
   try {
    FieldsInfo fields;

    if ((fields = FieldsInfo.forClass(r.getClass())) == null) {
     return;
    }
    // If the class has no field info or the field refuses the value, nothing is notified.
    if (!fields.setValue(r, value, col)) {
     return;
    }

   } catch (IllegalArgumentException | IllegalAccessException ex) {
    AppUtils.logError(ex);
   }
   // Order: the subclass hook sees the new value first, then the listener, then the table repaints
   // the cell.
   onValueSet(row, col, (T) r);
   if (listener != null) {
    listener.refresh();
   }
   fireChange(row, col);
  } catch (NumberFormatException | DialogException ex) {
   // Parse errors and dialog errors raised while setting are shown to the user rather than thrown
   // to Swing.
   AppFrame.getInstance().error(ex.getMessage(), null);
  }
 }

 /**
  * Hook for subclasses; saveRow calls it with col -1 for a whole row and row -1 for a new row.
  */
 protected void onValueSet(int row, int col, T row0) {

 }

 protected String describeRow(T row) {
  return null;
 }

 /**
  * A negative row means a row was appended, so the last index is reported as inserted; a negative
  * column means many cells changed; otherwise only one cell is updated.
  */
 private void fireChange(int row, int col) {
  if (row < 0) {
   row = getRowCount() - 1;
   fireTableRowsInserted(row, row); // Notifica a Table che c'e' una riga in piu
  } else if (col < 0) {
   fireTableDataChanged(); // Notifica a Table che altre celle sono modificate
  } else {
   fireTableCellUpdated(row, col);
  }
 }

 public final void setListener(Refreshable listener) {
  this.listener = listener;
 }

 private DataPanel dialog = new DataPanel(new AdaptiveLayout());

 public final void setDialog(DataPanel dialog) {
  this.dialog = dialog;
 }

 public final DataPanel getDialog() {
  return dialog;
 }

 /**
  * Keeps the given list itself as the row store, so later changes made through it show in the
  * table after a notification.
  */
 public final void setRows(List<T> rows) {
  this.rows = rows;
  fireTableDataChanged(); // Notifica a Table di righe nuove
 }

 /**
  * Keeps the same list object and refills it from the stream.
  */
 public final void replaceRows(Stream<T> rows) {
  this.rows.clear();
  this.rows.addAll(rows.collect(Collectors.toList()));
  fireTableDataChanged(); // Notifica a Table di righe nuove
 }

 public final List<T> getRows() {
  return rows;
 }

 public final T getRow(int row) {
  if (row >= 0 && row < getRowCount()) {
   return rows.get(row);
  }
  return null;
 }

 @Override
 public Object getValueAt(int row, int col) {
  // Out-of-range rows show as empty text instead of raising an error.
  if (row < 0 || row >= getRowCount()) {
   return "";
  }
  return getValue(rows.get(row), col);
 }

 /**
  * Does not notify the table; callers must fire a change themselves.
  */
 public final void clearRows() {
  rows.clear();
 }

 /**
  * Aggiunge una nuova riga in fondo, senza notificare la tabella.
  *
  * @param row Riga da aggiungere.
  */
 public final void addRow(T row) {
  rows.add(row);
 }

 /**
  * Inserts at the index without notifying the table, like addRow.
  */
 public final void insertRow(int row, T d) {
  rows.add(row, d);
 }

 public final boolean isEditing() {
  if (table != null && table.isEditing()) {
   return true;
  }
  return false;
 }

 @Override
 public int getRowCount() {
  if (rows == null) {
   return 0;
  }
  return rows.size();
 }

 /**
  * Past the defined columns, or with none, falls back to the default names of AbstractTableModel.
  */
 public String getColumnName(int col) {
  if (columns != null && col < columns.length) {
   return columns[col].title;
  } else {
   return super.getColumnName(col);
  }
 }

 @Override
 public int getColumnCount() {
  if (columns == null) {
   return 0;
  }
  return columns.length;
 }

 /**
  * Riordina le righe.
  *
  * Il riordinamento avviene solo se e' stata scelta una colonna
  * sulla quale ordinare (che è "sortColumn").
  */
 public final void sortRows() {
  // Sorting is skipped until a header click sets sortColumn.
  if (sortColumn >= 0) {
   Collections.sort(rows, rowComparator);
  }
 }

 public final T getSelectedData() {
  int row;

  if ((row = table.getSelectedRow()) < 0) {
   return null;
  }
  return getRow(row);
 }

 public void onSingleClick() {
 }

 public static void onInit() {
 }

 /**
  * Runs on a double-click: a row with no modes is ignored; otherwise it is selected, and it opens
  * in the editor only when editing is the sole action among edit, delete and copy.
  */
 public void activateRow(int row) {
  EnumSet<Modify> modes;

  if ((modes = modesProvider.apply(row)).isEmpty()) {
   return;
  }
  table.setRowSelectionInterval(row, row);
  if (modes.contains(Modify.canEdit) && !modes.contains(Modify.canDelete) && !modes.contains(Modify.canCopy)) {
   editRow(row);
  }
 }

 /**
  * Fires the deletion after the list has changed, so the table sees the new row count.
  */
 protected void removeRow(int row) {
  rows.remove(row);
  if (listener != null) {
   listener.refresh();
  }
  fireTableRowsDeleted(row, row);
 }

 /**
  * Giusto per semplificare le altre righe
  */
 private EnumSet<Op> showEditDialog(boolean newRow, String buttons[]) {
  int rv;
  boolean defaultButton;

  // The system property UseDefaultButton, true when unset, decides whether the first button is the
  // default.
  defaultButton = Boolean.valueOf(System.getProperty("UseDefaultButton", "true")); // Per scelta dell'utente
  rv = JOptionPane.showOptionDialog(null, dialog, newRow ? bundle.getString("Vuoi_aggiungere_una") : bundle.getString("Modificare"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, defaultButton ? buttons[0] : null);
  if (buttons.length == 1) {
   return EnumSet.noneOf(Op.class);
  }
  if (rv == buttons.length - 1 || rv == JOptionPane.CLOSED_OPTION) { // E' il cancel
   return null;
  }
  if (rv == 0) { // The main button
   return EnumSet.noneOf(Op.class);
  }
  // E' il bottone Continua, devi continuare ad inserire
  return EnumSet.of(Op.cont);
 }

 /**
  * Mostra la riga nel dialogo di modifica.
  *
  * @param row Dati della riga interessata.
  * @return true se il dialogo e' stato chiuso con il bottone principale.
  */
 public final boolean checkRow(boolean append, T row) {
  EnumSet<Op> op;

  try {
   validateRow(false, row);
  } catch (DialogException dex) {
   return false;
  }
  if ((op = showEditDialog(false, hasMode(0, Modify.avoidCancel) ? okButtons : editButtons)) != null) {
   if (op.isEmpty()) {
    return true;
   }
  }
  return false;
 }

 /**
  * Registra i dati della riga; se row e' negativo la riga viene aggiunta
  * in fondo e le righe vengono riordinate.
  *
  * @param row Indice della riga, negativo per una nuova riga.
  * @param data Dati della riga.
  */
 private void saveRow(int row, T data) throws DialogException {
  onValueSet(row, -1, data);
  if (row < 0) { // Nuova row
   addRow(data);
   sortRows();
  }
  fireChange(row < 0 && sortColumn >= 0 ? 0 : row, -1);
 }


 /**
  * When saving, the dialog transfers into the row and then every other row is checked against it;
  * the identity test keeps an edited row from matching itself.
  */
 private void validateRow(boolean forSave, T data) throws DialogException {
  showDialog(forSave, data);
  if (forSave && duplicateChecker != null) {
   if (rows.stream().anyMatch(p -> {
    if (p != data && duplicateChecker.test(p, data)) {
     return true;
    }
    return false;
   })) {
    // Thrown so the edit loop shows the message and reopens the dialog.
    throw new DialogException(bundle.getString("Element_exists"));
   }
  }
 }

 /**
  * Trasferisce i dati della riga tra la riga e il dialogo.
  *
  * @param append Verso del trasferimento passato al dialogo.
  * @param data Dati della riga.
  */
 public void showDialog(boolean append, T data) throws DialogException {
  dialog.transferObject(append, data, new String[0]);
 }

 /*
  * Genera e restituisce una nuova riga da aggiungere alla tabella.
  *
  * @return La nuova riga, oppure null per crearla con il costruttore di default di clazz.
  */
 public T createRow() throws DialogException {
  return null;
 }

 /**
  * Permette di editare la riga specificata, oppure di inserirne una nuova
  * se row e' negativo.
  *
  * @param row La riga da editare.
  * @return Esito dell'operazione, null se annullata.
  */
 protected EnumSet<Op> editRow(int row) {
  T data;
  boolean append, avoidCancel;
  EnumSet<Op> op;

  try {
   if (row < 0) {
    data = createRow();
    if (data == null && clazz != null) {
     data = clazz.newInstance();
    }
   } else {
    data = getRow(row);
   }
   showDialog(false, data);
  } catch (InstantiationException | IllegalAccessException | DialogException ex) {
   return EnumSet.noneOf(Op.class);
  }
  append = (row < 0);
  avoidCancel = hasMode(row, Modify.avoidCancel);
  for (;;) {
   op = showEditDialog(append, append ? newRowButtons : (avoidCancel ? okButtons : editButtons));
   // Cancel leaves the loop at once; the row data is not saved.
   if (op == null) { // null if cancelled without changing
    break;
   }
   if (listener != null) {
    listener.refresh();
   }
   try {
    validateRow(true, data);
    // With no row object, nothing can be saved, so only the continue flag is kept.
    if (data == null) {
     op.retainAll(EnumSet.of(Op.cont));
     break;
    }
    saveRow(row, data);
    op.add(Op.toScroll); // Specifica che serve uno scrolling verso la riga aggiunta
    break;
   } catch (DialogException dex) {
    // The error is shown and the loop shows the dialog again with the same data.
    AppFrame.getInstance().error(dex.getMessage(), null);
   }

  }
  return op;
 }

 public void prepare(boolean append) throws DialogException {
 }

 /**
  * Restituisce le righe selezionate che sono istanze del tipo indicato.
  *
  * @param <I> Classe degli oggetti richiesti.
  * @param rowType Classe degli oggetti richiesti.
  * @return Dati delle righe selezionate.
  */
 public final <I extends T> List<I> getSelectedRows(Class<I> rowType) {
  // Selection is tested by index and rows of other subtypes are left out.
  return IntStream.range(0, getRowCount())
    .filter(r -> table.isRowSelected(r) && rowType.isInstance(getRow(r)))
    .mapToObj(r -> (I) getRow(r))
    .collect(Collectors.toList());
 }

 public static TableData newRowData() throws DialogException {
  return null;
 }

 /**
  * Renderable and sortable values are compared by their sort-key text, so search, select and print
  * use the key and not the rendered text; a null key gives null.
  */
 private String cellText(int row, int col) {
  Object item;
  Comparable key;

  if ((item = getValueAt(row, col)) instanceof RenderableValue) {
   if ((key = ((RenderableValue) item).getSortKey()) == null) {
    return null;
   }
   return key.toString();
  } else if (item instanceof SortableValue) {
   if ((key = ((SortableValue) item).sortKey) == null) {
    return null;
   }
   return key.toString();
  }
  return Utils.toDisplayString(item);
 }

 private void selectMatchingRow(int col, String text, int row) {
  if (Objects.equals(cellText(row, col), text)) {
   table.addRowSelectionInterval(row, row);
  }
 }

 private String cellTextAt(int col, int row) {
  return cellText(row, col);
 }

 public static Object identity(Object value) {
  return value;
 }

 /**
  * The click position is mapped to a view column and then to the model column. Left clicks sort;
  * other buttons open a popup when Ctrl is held, and otherwise start inserting rows if allowed.
  * All modes come from the provider with row -1.
  */
 final void onHeaderClick(MouseEvent e) {
  int viewColumn, col;
  TableColumnModel columnModel;

  viewColumn = (columnModel = table.getColumnModel()).getColumnIndexAtX(e.getX());
  col = columnModel.getColumn(viewColumn).getModelIndex();
  EnumSet<Modify> modes = modesProvider.apply(-1);
  if (e.getButton() == MouseEvent.BUTTON1) {
   if (col < 0 || modes.contains(Modify.avoidSort)) {
    return;
   }
   // Clicking the same column again flips the order; for example two clicks on column 2 give
   // ascending, then descending.
   if (sortColumn == col) {
    sortAscending = !sortAscending;
   } else {
    sortColumn = col;
    sortAscending = true;
   }
   JLabel hlabel;
   // Clears the icon on every header but the sort column; the cast relies on the HeaderRenderer
   // set in setupColumns.
   for (col = 0; col < getColumnCount(); ++col) {
    TableColumn column = columnModel.getColumn(col);

    hlabel = (JLabel) column.getHeaderRenderer();
    hlabel.setIcon(column.getModelIndex() == sortColumn ? (sortAscending ? sortUpIcon : sortDownIcon)
      : null);
   }
   table.getTableHeader().repaint();
   sortRows();
   // Every row may have moved, so a full data change is sent rather than per-row events.
   table.tableChanged(new TableModelEvent(this));
   table.repaint();
  } else {
   if (e.isControlDown()) {
    if (col < 0) {
     return;
    }
    JPopupMenu popup = new JPopupMenu();

    if (modes.contains(Modify.canCopy) && copiedRow != null) {
     PasteColumnAction paste = new PasteColumnAction(this, ResourceHandler.String.BTN_PASTE.toString());
     paste.putValue("Col", col);
     popup.add(paste);
    }
    popup.add(new PrintTableAction(this, ResourceHandler.String.BTN_PRINT.toString()));
    popup.add(new SaveTableAction(this, DataTable.bundle.getString("SaveTable")));
    if (!modes.contains(Modify.avoidSearch)) {
     SearchColumnAction search = new SearchColumnAction(this, DataTable.bundle.getString("Search"));
     search.putValue("Col", col);
     popup.add(search);
     SelectRowsAction select = new SelectRowsAction(this, ResourceHandler.String.BTN_SEL.toString());
     select.putValue("Col", col);
     popup.add(select);
    }
    if (modes.contains(Modify.canRead)) {
     popup.add(new ReadTableAction(this, DataTable.bundle.getString("ReadTable")));
    }
    popup.show(table, e.getX(), e.getY());
   } else if (modes.contains(Modify.canInsert)) {
    EnumSet<Op> op;
    boolean toScroll, ok;
    // Keeps opening the new-row dialog while Continue is pressed; a cancel returns at once,
    // without scrolling.
    while (true) {
     if ((op = editRow(-1)) == null) {
      return;
     }
     toScroll = op.contains(Op.toScroll);
     ok = op.contains(Op.cont);
     if (!ok) {
      break;
     }
    }
    if (toScroll) {
     table.scrollRectToVisible(table.getCellRect(getRowCount() - 1, 0, true));
    }
   }
  }
 }

 final void onRowClick(MouseEvent e) {
  int row;
  JPopupMenu popup;

  // Clicks outside any row are ignored.
  if ((row = table.rowAtPoint(e.getPoint())) < 0) {
   return;
  }
  if (e.getButton() == MouseEvent.BUTTON1) {
   if (e.getClickCount() > 1) {
    activateRow(row);
   } else {
    onSingleClick();
   }
  } else {
   EnumSet<Modify> modes;

   if ((modes = modesProvider.apply(row)).isEmpty()) {
    return;
   }
   table.setRowSelectionInterval(row, row);
   // When editing is the sole action among edit, delete and copy, the editor opens without a
   // popup.
   if (modes.contains(Modify.canEdit) && !modes.contains(Modify.canDelete) && !modes.contains(Modify.canCopy)) {
    editRow(row);
    return;
   }
   popup = new JPopupMenu();
   if (modes.contains(Modify.canEdit)) {
    ModifyRowAction modify;

    modify = new ModifyRowAction(this, ResourceHandler.String.BTN_MOD.toString());
    modify.putValue("Row", row);
    popup.add(modify);
   }
   if (modes.contains(Modify.canDelete)) {
    DeleteRowAction action;

    action = new DeleteRowAction(this, ResourceHandler.String.BTN_DEL.toString());
    action.putValue("Row", row);
    popup.add(action);
   }
   if (modes.contains(Modify.canCopy)) {
    CopyRowAction copy;

    copy = new CopyRowAction(this, ResourceHandler.String.BTN_COPY.toString());
    copy.putValue("Row", row);
    popup.add(copy);
   }
   popup.show(table, e.getX(), e.getY());
  }
 }

 public final void selectRow(int row) {
  table.setRowSelectionInterval(row, row);
  table.scrollRectToVisible(table.getCellRect(row, 0, true));
 }

 /**
  * Column widths and order are read from the application's table store, under a child named after
  * this model's class. Without a store, columns take their ColumnDef width and are added in model
  * order. Check-box columns get a check-box renderer and editor; other columns get a value
  * renderer with the column alignment.
  */
 final void setupColumns() {
  Parameters p1;
  TableCellRenderer renderer;
  FormattedCellEditor editor;
  TableColumn column;
  ArrayList<TableColumn> cols;
  byte colpos[];
  int col, cp;

  if ((p1 = AppFrame.getInstance().getTableStore()) != null) {
   p1 = p1.getChild(getClass().getSimpleName());
  }
  cols = new ArrayList<TableColumn>();
  for (col = 0; col < getColumnCount(); ++col) {
   editor = null;
   if (columns[col].checkBox) {
    renderer = new CheckBoxRenderer(null);
    editor = new FormattedCellEditor(new JCheckBox());
   } else {
    renderer = new ValueCellRenderer(this);
    // Editor types other than combo box, date picker and busy indicator leave the column with no
    // cell editor.
    if (columns[col].editor == null) {
     editor = new FormattedCellEditor(new JTextField());
    } else {
     if (columns[col].editor instanceof JComboBox) {
      editor = new FormattedCellEditor(((JComboBox<?>) columns[col].editor));
     } else if (columns[col].editor instanceof DatePicker) {
      editor = new FormattedCellEditor((DatePicker) columns[col].editor);
     } else if (columns[col].editor instanceof BusyIndicator) {
      editor = new FormattedCellEditor(((BusyIndicator) columns[col].editor));
     }
    }
    ((ValueCellRenderer) renderer).setHorizontalAlignment(columns[col].m_alignment);
   }
   // A stored width is read as "Col" plus the column index, with 0 when absent.
   column = new TableColumn(col, p1 == null ? columns[col].m_width
     : p1.getInt("Col" + col, 0), renderer, editor);
   HeaderRenderer hr = new HeaderRenderer();
   hr.setHorizontalAlignment(SwingConstants.CENTER);
   column.setHeaderRenderer(hr);
   if (p1 == null) {
    table.addColumn(column);
   } else {
    cols.add(column);
   }
  }
  if (p1 != null) {
   // ColPos gives, for each view position, the model column to place there, and positions beyond
   // it keep their own index. Example: {2,0,1} adds model columns 2, 0, 1 in that view order.
   colpos = (byte[]) p1.get("ColPos");
   if (colpos == null) {
    for (TableColumn c : cols) {
     table.addColumn(c);
    }
   } else {
    for (col = 0; col < cols.size(); ++col) {
     if (col < colpos.length) {
      cp = colpos[col];
     } else {
      cp = col;
     }
     table.addColumn(cols.get(cp));
     cols.get(cp).setModelIndex(cp);
    }
   }
  }
 }

 /**
  * Writes every row in the current view column order, using the same cell text as search and
  * select.
  */
 private void writeRowsTo(Arrange.PrintJob prn) {
  int row;
  RowWriter rowWriter;
  Object cols[];

  if ((rowWriter = prn.writeCurrent("")) == null) {
   return;
  }
  for (row = 0; row < getRowCount(); ++row) {
   final int currentRow = row;
   Arrays.setAll(cols = new Object[getColumnCount()], col -> cellText(currentRow, table.getColumnModel().getColumn(col).getModelIndex()));
   rowWriter.addRow(cols);
  }
 }

 static Object getColumnValue(TableModelSb model, TableData data, int col) {
  return getValue(data, col);
 }

 // Incolla nella colonna il valore della riga copiata, per tutte le righe selezionate
 static void pasteColumn(TableModelSb model, int col) {
  int selectedRows[] = model.table.getSelectedRows();
  for (int row : selectedRows) {
   if (model.isCellEditable(row, col)) {
    model.setValueAt(getValue(model.copiedRow, col), row, col);
   }
  }
 }

 // Stampa la tabella, preparando alla prima chiamata la disposizione delle colonne
 static void printTable(TableModelSb model) {
  if (model.arrange == null) {
   PrintColumn printColumns[] = new PrintColumn[model.getColumnCount()];
   for (int col = 0; col < model.getColumnCount(); ++col) {
    TableColumn column = model.table.getColumnModel().getColumn(col);
    ColumnDef def = model.columns[column.getModelIndex()];
    int align = 0;
    // Converte l'allineamento della colonna in quello di stampa
    switch (def.m_alignment) {
    case 0:
     align = 2;
     break;
    case 4:
     align = 1;
     break;
    default:
     break;
    }
    printColumns[col] = new PrintColumn(column.getHeaderValue().toString(), align, col, -1);
   }
   ArrayList<PrintColumn[]> layout = new ArrayList<>();
   layout.add(printColumns);
   model.arrange = new Arrange(AppFrame.getInstance().getFrame(), layout, null);
  }
  model.arrange.print("Table", job -> model.writeRowsTo(job));
 }

 // Cerca una riga per valore nella colonna indicata ed eventualmente la edita
 static void searchColumn(TableModelSb model, int col) {
  if (model.searchPanel == null) {
   model.searchPanel = new JPanel();
   model.searchPanel.add(model.columnCombo);
   model.searchPanel.add(model.searchField);
   model.searchField.setColumns(20);
  }
  model.columnCombo.setModel(new DefaultComboBoxModel<>(model.columns));
  model.columnCombo.setSelectedIndex(col);
  model.searchField.setText("");
  // The second button, for editing, is offered only when the header modes include canEdit, so a
  // choice above 0 means edit.
  int choice = JOptionPane.showOptionDialog(null, model.searchPanel, null, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
    model.hasMode(-1, Modify.canEdit)
    ? new String[] { ResourceHandler.String.BTN_SEL.toString(), ResourceHandler.String.BTN_MOD.toString() }
    : new String[] { ResourceHandler.String.BTN_SEL.toString() }, null);
  AutoCompleteField field = model.searchField;
  // Empty text searches nothing; a negative result leaves the selection unchanged.
  int row = field.getText().isEmpty() ? -1 : field.findRow(field.getText(), null);
  if (row >= 0) {
   model.selectRow(row);
   if (choice > 0) {
    model.editRow(row);
   }
  }
 }

 // Seleziona tutte le righe che hanno nella colonna il valore scelto
 static void selectRowsByValue(TableModelSb model, int col) {
  if (model.valuePanel == null) {
   model.valuePanel = new JPanel();
   model.valuePanel.add(model.valueCombo);
  }
  model.valueCombo.setModel(new ItemListModel<>(IntStream.range(0, model.getRowCount())
    .mapToObj(row -> model.cellTextAt(col, row)).distinct()));
  if (AppFrame.getInstance().confirm(model.valuePanel, null)) {
   model.table.clearSelection();
   String selected = (String) model.valueCombo.getSelectedItem();
   IntStream.range(0, model.getRowCount()).forEach(row -> model.selectMatchingRow(col, selected, row));
  }
 }

 /**
  * Stores the row object itself, so later changes to that row also change what is pasted.
  */
 static void copyRow(TableModelSb model, int row) {
  model.copiedRow = (TableData) model.rows.get(row);
 }
}
