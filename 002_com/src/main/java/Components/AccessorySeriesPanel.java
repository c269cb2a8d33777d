/*
 * Edits one accessory series belonging to the accessory shown by an AccessoryView. A search combo
 * lists the series keys for the form's ID. In preview, onCommit loads the chosen record into the
 * series field, rebuilds the option lists tied to it, and then transferFields moves values between
 * the controls and that record. Three nested table models drive the dependents table, the works
 * table and a sections table, and they share worksModel.selectedPosition with the
 * PosDetailsClipboard page. The copy button pushes this series into the accessory's other series.
 * isModified and paste exchange records with other panels through the toolbar helper.
 */
package Components;

import static Components.Components_2.instance;
import static Components.Components_2.resources;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeySA;
import Comps.compsarchive.KeySP;
import Comps.compsarchive.KeyW;
import Comps.compsarchive.PosDetails;
import Comps.compsarchive.Position;
import Comps.compsarchive.RecordAccSeries;

import com.beldenex.db.Database;
import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.combo.ConfirmingComboModel;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.SingleContentDialog;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.MultiValueMap;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Serie di accessori. Deve far parte di un AccessoryView.
 */
public final class AccessorySeriesPanel extends DataTableDialog {
    /**
     * These combos are static, so every instance shares them; they offer all Section and Reference
     * enum values as cell editors for the dependents table.
     */
    static private final JComboBox<Position.Section> sectionBox = new JComboBox<>(Position.Section.values());
    static private final JComboBox<Position.Reference> referenceBox = new JComboBox<>(Position.Reference.values());
    /**
     * This combo is static and shared. Each preview commit gives it the aux codes of the selected
     * series, and it serves both as the Codice cell editor and as the row editor for a dependent
     * that has no m_son yet.
     */
    static final private SearchComboBox<ListItem<String>> codeCombo = new SearchComboBox<>();
    // definisce colonne della tabella associazioni
    private static ColumnSpec[] worksColumns = {
            new ColumnSpec(resources.getString("Descrizione"), 200, 2),
            new ColumnSpec(resources.getString("Codice"), 200, 2, codeCombo),
            new ColumnSpec(resources.getString("LW"), 60, 4),
            new ColumnSpec(resources.getString("Section"), 200, 2, sectionBox),
            new ColumnSpec(resources.getString("Riferimento"), 120, 2, referenceBox),
            new ColumnSpec(resources.getString("X1"), 60, 4),
            new ColumnSpec(resources.getString("X2"), 60, 4),
            new ColumnSpec(resources.getString("Y1"), 60, 4),
            new ColumnSpec(resources.getString("Y2"), 60, 4)};
    // definisce colonne della tabella lavorazioni
    private static ColumnSpec[] detailColumns = {
            new ColumnSpec(resources.getString("Lavorazione"), 200, 2),
            new ColumnSpec(resources.getString("Note"), 200, 2),
            new ColumnSpec(resources.getString("Offset"), 200, 2),
            new ColumnSpec(resources.getString("Section"), 200, 2),
            new ColumnSpec(resources.getString("Macro"), 200, 2),
            new ColumnSpec(resources.getString("Posizione"), 200, 2),
            new ColumnSpec(resources.getString("Utensile"), 200, 2),
            new ColumnSpec(resources.getString("Valore_L"), 200, 2),
            new ColumnSpec(resources.getString("Valore_H"), 200, 2),
            new ColumnSpec(resources.getString("Inc_exc"), 200, 2)};
    /**
     * This single-column spec serves the sections table, whose rows wrap plain strings.
     */
    private static ColumnSpec[] sectionColumns =
            {new ColumnSpec(resources.getString("Section"), 100, 2)};
    // definizione dei components di questo form
    private SingleContentDialog worksDialog = new SingleContentDialog<>(instance(), resources.getString("Lavorazioni"), 1);
    /**
     * Holds the PosDetails rows of the position being edited; its selectedPosition field is what
     * PosDetailsClipboard reads and writes.
     */
    private PosDetailsTableModel worksModel = new PosDetailsTableModel(detailColumns);
    private PositionTableModel dependentsModel = new PositionTableModel(worksColumns);
    private SectionTableModel sectionsModel = new SectionTableModel(sectionColumns);
    /**
     * Starts with an empty model, which onCommit replaces with the series keys of the current
     * accessory.
     */
    private SearchComboBox<ListItem<KeyAS>> accessoryCombo = new SearchComboBox<ListItem<KeyAS>>();
    private SearchComboBox<ListItem<String>> sectionNameCombo = new SearchComboBox<ListItem<String>>();
    /**
     * The same page is added to worksDialog and is also placed inside the dependents row editor.
     */
    private PosDetailsClipboard worksClipboard = new PosDetailsClipboard();
    // record della serie selezionata in accessoryCombo
    private RecordAccSeries series;

    /**
     * The steps run in order: the search combo, the generated RecordAccSeries controls, the works
     * button and the copy button, and then the tables bound by field name; findTypedComponent for
     * m_dependents therefore comes after createControlsIn has run.
     */
    public AccessorySeriesPanel(AccessoryView form) {
        super(new GroupedFlowLayout());
        setTitle(resources.getString("Associazioni"));
        this.form = form;
        // crea la riga di ricerca accView
        accessoryCombo.setModel(new ConfirmingComboModel<ListItem<KeyAS>>());
        add(new JScrollPane(accessoryCombo));
        JPanel panel = new JPanel(new GroupedFlowLayout());
        createControlsIn(RecordAccSeries.class, resources, this, worksClipboard, panel);
        add(panel);
        // Binds the works table inside the clipboard page to worksModel through the field name
        // m_mem_works.
        worksClipboard.setTableModel("m_mem_works", worksModel);
        setListModel("m_mem_qStart", new ItemListModel<>(ArchiveIf.quoteOptions(true)));
        JButton posDetails = new JButton(resources.getString("Lavorazioni"));
        posDetails.addActionListener(event -> {
            // A new Position built from series.m_me is what the dialog edits, and it is assigned
            // back as a new Position only when showDialog returns 1.
            worksModel.selectedPosition = new Position(series.m_me);
            worksModel.selectedPosition.updateDescr(instance().compsArchive);
            worksDialog.addPage(worksClipboard);
            if (worksDialog.showDialog() == 1) { // se esce con Ok riporta le modifiche
                series.m_me = new Position(worksModel.selectedPosition);
            }
        });
        add(posDetails);
        JButton copy = new JButton(new ImageIcon(ResourceHandler.Img.IMG_COPY_ALL_S.getUrl()));
        copy.addActionListener(event -> {
            // commit(true) must succeed first, so series holds the current control values before
            // it is copied anywhere.
            if (commit(true)) {
                boolean copyLw = false;
                // Yes copies with copyLw true and No copies with it false; Cancel or closing the
                // dialog stops without copying.
                switch (JOptionPane.showConfirmDialog(null, resources.getString("CopyWorks"),
                        ResourceHandler.String.BTN_COPY.toString(), JOptionPane.YES_NO_CANCEL_OPTION)) {
                    case JOptionPane.YES_OPTION:
                        copyLw = true;
                        break;
                    case JOptionPane.CANCEL_OPTION:
                    case JOptionPane.CLOSED_OPTION:
                        return;
                }
                // Collects the messages from every copyInto call and is shown once, after all the
                // copies.
                MessageList report = new MessageList(resources.getString("NotFound"));
                KeyAS value = (KeyAS) accessoryCombo.getValue();
                // copyLw is assigned after it is declared, so the lambda captures it through
                // copyFinal instead.
                boolean copyFinal = copyLw;
                // Walks every series key of the current accessory and skips the one whose series
                // equals the selected key. Each other record receives copyInto with its own series
                // name.
                Utils.streamOf(instance().compsArchive.iterate(new KeyAS(form.getID()))).filter
                        (as1 -> {
                            if (!as1.series.equals(value.series)) {
                                return true;
                            }
                            return false;
                        }).forEach(as -> {
                    RecordAccSeries other = (RecordAccSeries) as.getRecord(instance().compsArchive);
                    series.copyInto(other, instance().compsArchive, false, as.series, copyFinal, report);
                });
                report.show(instance());
            }
        });
        add(copy);
        // crea la tabella delle associazioni
        setTitledBorder((JComponent) ((DataTable) findTypedComponent("m_dependents")).getParent().getParent(),
                KeyA.AccType.Ausiliare.toString());
        setTableModel("m_dependents", dependentsModel);
        // seleziona il combo in ogni riga della tabella multi lavorazioni
        DataPanel panel1 = worksModel.getDataPanel();
        panel1.createControls(PosDetails.class, resources);
        // m_work_IN selects a group. The first converter streams the work keys of group o to fill
        // m_work, and the second maps a work code back to its group, giving null when
        // findIdentical finds no match.
        panel1.bindComboBoxWithConverters("m_work", "m_work_IN",
                o -> new KeyW().streamByGroup(instance().compsArchive, (int) o),
                o -> {
                    KeyW w;
                    if ((w = (KeyW) new KeyW((String) o).findIdentical((Database) instance().compsArchive)) != null) {
                        return w.getGroup(instance().compsArchive);
                    }
                    return null;
                });
        // The sections table is nested inside the works row editor.
        panel1.setTableModel("m_sections", sectionsModel);
        sectionsModel.getDataPanel().add(new JLabel());
        sectionsModel.getDataPanel().add(sectionNameCombo);
    }

    /**
     * Takes the first record stored for this panel in the toolbar helper, lets it accept series,
     * and then calls commit(false) to refill the controls. It does nothing when the list is null
     * or empty.
     */
    @Override
    public final void paste() {
        ArrayList<?> list;
        if (((list = instance().toolBarHelper.getByClass(this)) != null) && !list.isEmpty()) {
            RecordAccSeries clipboardSeries = (RecordAccSeries) list.get(0);
            clipboardSeries.accept(series);
            commit(false);
        }
    }

    /**
     * Drops any record stored for this panel and commits the controls into series. On success it
     * stores a new RecordAccSeries filled through series.accept and returns true; a failed commit
     * returns false with nothing stored.
     */
    @Override
    public final boolean isModified() {
        instance().toolBarHelper.removeByClass(this);
        if (!commit(true)) {
            return false;
        }
        RecordAccSeries copy = new RecordAccSeries();
        series.accept(copy);
        instance().toolBarHelper.addByClass(this, copy);
        return true;
    }

    @Override
    public final void onCommit(boolean store) throws ValidationException {
        // When updateAutomaticTab(true) returns true, the method returns before any field
        // transfer.
        if (((AccessoryView) form).updateAutomaticTab(true)) {
            return;
        }
        if (!store) { // inizializza interfaccia in preview
            // The series list is rebuilt only while the model is unconfirmed, so an existing
            // selection survives later previews.
            if (!((ConfirmingComboModel) accessoryCombo.getModel()).confirmed) {
                ConfirmingComboModel<ListItem<KeyAS>> model = new ConfirmingComboModel<>
                        (Utils.streamOf(instance().compsArchive.iterate(new KeyAS(form.getID()))).map
                                (as -> new ListItem<>(as, as.series)));
                model.setConfirmer(this);
                accessoryCombo.setModel(model);
            }
            KeyAS value = (KeyAS) accessoryCombo.getValue();
            // Each preview reloads series from the archive record of the selected key. It then
            // rebuilds the lists that depend on it: section names and aux codes for that series,
            // and the work groups from the GW index.
            series = (RecordAccSeries) value.getRecord(instance().compsArchive);
            sectionNameCombo.setModel(new ItemListModel<>(new KeySP(value.series).streamOptions(instance()
                    .compsArchive, EnumSet.noneOf(CompsArchive.Defaults.class), ArchiveIf.Use.Empty, sectionNameCombo)));
            codeCombo.setModel(new KeySA(value.series).buildAuxCombo(instance().compsArchive, codeCombo));
            worksModel.getDataPanel().setListModel("m_work_IN", KeyR.buildCombo(instance().compsArchive,
                    false, CompsArchive.Idxs.GW));
        }
        // With store false the controls are filled from series; with store true series receives
        // the control values.
        transferFields(store, series, new String[0]);
    }

    /**
     * Rows are the PosDetails of selectedPosition, and they can be modified only while the form
     * has a current key.
     */
    final class PosDetailsTableModel extends TableModelSb {
        Position selectedPosition = null;

        public PosDetailsTableModel(ColumnSpec[] cs) {
            super(cs, PosDetails.class);
            setModifyPolicy(row -> {
                // With no current key, the empty set blocks insert, delete and edit.
                if (form.currentKey() == null) {
                    return EnumSet.noneOf(Modify.class);
                } else {
                    return insertDeleteEditModes;
                }
            });
        }

        /**
         * When edit is true, after super.showEditor stores the values, the row reloads its archive
         * record through loadRecord.
         */
        @Override
        public final void showEditor(boolean edit, TableData data) throws ValidationException {
            PosDetails details = (PosDetails) data;
            super.showEditor(edit, details);
            if (edit) {
                details.loadRecord(instance().compsArchive);
            }
        }
    }

    /**
     * Rows are the dependent Positions, and each added row gets its description computed from the
     * archive.
     */
    final class PositionTableModel extends TableModelSb {
        public PositionTableModel(ColumnSpec[] cs) {
            super(cs, Position.class);
            setRowAddedHandler(position -> {
                ((Position) position).updateDescr(instance().compsArchive);
            });
            setModifyPolicy(row -> {
                if (form.currentKey() == null) {
                    return EnumSet.noneOf(Modify.class);
                } else {
                    return insertDeleteEditModes;
                }
            });
        }

        @Override
        public final boolean isCellEditable(int row, int column) {
            // Columns 0 and 1 (Descrizione and Codice) are never edited in place; the other
            // columns can be edited once the form has a key.
            if (form.currentKey() == null || column <= 1) {
                return false;
            }
            return true;
        }

        @Override
        public final void showEditor(boolean edit, TableData data) throws ValidationException {
            Position position = (Position) data;
            // In preview the editor panel is rebuilt. A row without m_son shows the code combo so
            // a code can be picked. A row with m_son shows the works clipboard, which
            // commit(false) fills from this position after it becomes selectedPosition.
            if (!edit) {
                getDataPanel().removeAll();
                if (position.m_son == null) {
                    getDataPanel().add(new JLabel());
                    getDataPanel().add(codeCombo);
                } else {
                    getDataPanel().add(worksClipboard);
                    worksModel.selectedPosition = position;
                    worksClipboard.commit(false);
                }
            }
            // On store, a row without m_son takes the combo's code and recomputes its description;
            // a row that already has m_son gets the clipboard values written back through
            // commit(true).
            if (edit) {
                if (position.m_son == null) {
                    position.m_son = (String) codeCombo.getValue();
                    ((Position) position).updateDescr(instance().compsArchive);
                } else {
                    worksClipboard.commit(true);
                }
            }
        }
    }

    /**
     * Rows are section names in string wrappers; with a current key, rows can only be inserted or
     * deleted, not edited.
     */
    final class SectionTableModel extends TableModelSb {
        public SectionTableModel(ColumnSpec[] cs) {
            super(cs);
            setModifyPolicy(row -> {
                if (form.currentKey() == null) {
                    return EnumSet.noneOf(Modify.class);
                } else {
                    return insertDeleteModes;
                }
            });
        }

        @Override
        public final TableData createRow() throws ValidationException {
            // A new row starts as an empty string until its editor stores the combo value.
            return new TableData.Wrapper<String>("");
        }

        @Override
        public final void showEditor(boolean edit, TableData data) throws ValidationException {
            TableData.Wrapper<String> wrapper = (TableData.Wrapper<String>) data;
            // The wrapper is set only on store; preview leaves the combo untouched.
            if (edit) {
                wrapper.set((String) sectionNameCombo.getValue());
            }
        }
    }

    /**
     * A page bound to worksModel.selectedPosition, which must be set before any commit.
     */
    final class PosDetailsClipboard extends DataPage {
        @Override
        public final void onCommit(boolean store) throws ValidationException {
            // Fields prefixed m_me map onto selectedPosition. In preview, rows whose loadRecord
            // returns false are removed through the iterator, which lets them be dropped during
            // the walk.
            transferFieldsWithPrefix("m_me", store, worksModel.selectedPosition);
            if (!store) {
                for (Iterator<PosDetails> iterator = worksModel.getRows().iterator(); iterator.hasNext(); ) {
                    if (!iterator.next().loadRecord(instance().compsArchive)) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Replaces the helper's PosDetails entry with duplicates of every row; an empty table
         * leaves the entry removed and returns false.
         */
        @Override
        public final boolean isModified() {
            MultiValueMap helper = instance().toolBarHelper;
            helper.remove(PosDetails.class.getName());
            if (worksModel.getRowCount() == 0) {
                return false;
            }
            for (PosDetails w : (List<PosDetails>) worksModel.getRows()) {
                helper.addToKey(PosDetails.class.getName(), (PosDetails) w.duplicate());
            }
            return true;
        }

        @Override
        public final boolean canApply(boolean preview) {
            // In preview, pasting is offered only when the helper holds a PosDetails entry.
            if (preview && !instance().toolBarHelper.containsKey((PosDetails.class.getName()))) {
                return false;
            }
            return true;
        }

        /**
         * Appends a duplicate of each stored PosDetails, reloaded from the archive, and then
         * refreshes the table once with fireTableDataChanged.
         */
        @Override
        public final void paste() {
            ArrayList<?> list;
            if ((list = instance().toolBarHelper.getList(PosDetails.class.getName())) != null && !list.isEmpty()) {
                for (Object o : list) {
                    PosDetails w;
                    (w = (PosDetails) ((PosDetails) o).duplicate()).loadRecord(instance().compsArchive);
                    worksModel.addRow(w);
                }
                worksModel.fireTableDataChanged();
            }
        }
    }
}
