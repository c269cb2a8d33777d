/*
 * Edit screen for accessories: a search side lists accessory keys filtered by system, type and
 * code, and a form edits the selected one across three pages. onCommit moves data between the key
 * m_id, the record m_record and the form fields, filling the record from compsArchive on load and
 * writing it back on save. The annotated fields are bound to controls by name through
 * createControlsIn, which places them into the three tabPanels; OtherDataPage shows the second and
 * third. Discount application and the printable rows also read compsArchive through
 * Components_2.instance().
 */
package Components;

import Comps.ArchiveIf;
import Comps.Scheme.Schemes;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.IconLoader;
import Comps.Discount.DiscountAccessory;
import Comps.Discount.DiscountSection;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.RecordAF;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyY;
import Comps.compsarchive.Range;
import Comps.compsarchive.RecordAccessory;

import com.beldenex.db.KeyEx;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.EditPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

/**
 * Schermata modifica/inserimento anagrafiche accessori
 */
public class AccessoryView extends ItemEditorPanel {

    /** Riga della tabella delle macro (schemi) a cui l'accessorio partecipa */
    public static final class SchemesData implements TableData {
        /**
         * Null for a blank row, which shows empty text in every column.
         */
        Schemes m_scheme;

        public SchemesData() {
        }

        public SchemesData(Schemes scheme) {
            m_scheme = scheme;
        }

        @Override
        public final Object getValue(int col) throws NoSuchMethodException {
            if (m_scheme == null)
                return "";
            // Column 0 shows the scheme id; every other column shows its display name.
            return col == 0 ? m_scheme.m_id : m_scheme.displayName();
        }

        @Override
        public final boolean equals(Object o) {
            // Rows match by scheme index only, so SchemeForm.setSelection can test a scheme
            // against the table rows with a new wrapper; a row without a scheme matches nothing.
            return o instanceof SchemesData && m_scheme != null && ((SchemesData) o).m_scheme != null
                    && m_scheme.m_idx == ((SchemesData) o).m_scheme.m_idx;
        }

        @Override
        public final int hashCode() {
            // Uses the same index as equals, so hashed collections stay consistent with it.
            return m_scheme == null ? 0 : m_scheme.m_idx;
        }
    }

    /** Scelta di una macro e del suo tempo di montaggio */
    final class SchemeForm extends EditPanel<SchemeForm> {
        @Data(control=Ctrl.ComboBoxEx,title="MacroA",required=true)
        Schemes scheme;
        @Data(control=Ctrl.TextField,title="Tempo_di_montaggio")
        double time;

        SchemeForm() {
            super(new GroupedFlowLayout(2, false));
            // The fields are bound to controls by name, with labels from Components_2.resources.
            createControls(SchemeForm.class, Components_2.resources);
        }

        /** Offre le macro che non sono fra le righe date (tutte se null) */
        final void setSelection(List<?> rows) {
            // A null row list counts as empty, so every scheme is offered.
            final List<?> used = rows == null ? new ArrayList<>() : rows;
            // Each scheme is wrapped in SchemesData to use index equality; e.g. when the rows hold
            // the scheme with index 4, that scheme is left out of the combo and the others stay.
            // Null entries of getSchemes are skipped.
            setListModel("scheme", new ItemListModel<>(Components_2.instance().schemeArchive.getSchemes().stream()
                    .filter(s -> s != null && !used.contains(new SchemesData(s)))
                    .map(s -> new ListItem<>(s, s.m_id))));
        }

        final void setTableRows(List<?> rows) {
            setSelection(rows);
        }
    }

    public static class SearchFilter {
        @Data(control=Ctrl.ComboBoxEx,title="Sistema")
        String sys;
        @Data(control=Ctrl.ComboBoxEx,title="Tipo")
        KeyA.AccType type;
        @Data(control=Ctrl.TextField,title="Codice")
        String code;
    }
    /**
     * One instance shared by setupPanel and listItems, so the search keeps its last values between
     * list reloads.
     */
    private final SearchFilter filter = new SearchFilter();

    @Data(control=Ctrl.ComboBoxEx,title="Sistema",required=true)
    String m_system;
    @Data(control=Ctrl.TextField,title="Codice",required=true,helpText="#")
    String m_code;
    @Data(control=Ctrl.TextField,title="Descrizione")
    String m_descrR;
    @Data(control=Ctrl.Indirect)
    KeyA m_id = null;
    @Data(control=Ctrl.Indirect)
    RecordAccessory m_record;

    final JPanel[] tabPanels = new JPanel[3];
    final SchemeForm schemeForm;

    public AccessoryView() {
        tabPanels[0] = new JPanel(new GroupedFlowLayout(3, true));
        tabPanels[1] = new JPanel(new GroupedFlowLayout(2, false, true));
        tabPanels[2] = new JPanel(new GroupedFlowLayout(2, false));
        // The three panels must be built first, since createControlsIn places each control into
        // one of them.
        createControlsIn(getClass(), Components_2.resources, tabPanels);
        schemeForm = new SchemeForm();
    }

    /** Pagina degli altri dati dell'accessorio (prezzi, misure, prestazioni) */
    final class OtherDataPage extends DataTableDialog {
        private final TableModelSb<Range> ranges = new TableModelSb<>(new ColumnSpec[] {
            new ColumnSpec(Components_2.resources.getString("Codice"), 100, 2),
            new ColumnSpec(Components_2.resources.getString("Quantit_"), 60, 4),
            new ColumnSpec("L1", 60, 4), new ColumnSpec("L2", 60, 4), new ColumnSpec("H1", 60, 4), new ColumnSpec("H2", 60, 4) }, Range.class);

        OtherDataPage() {
            super(new BorderLayout());
            setTitle(Components_2.resources.getString("Altri_dati"));
            this.form = AccessoryView.this;
            add(tabPanels[1], BorderLayout.NORTH);
            add(tabPanels[2], BorderLayout.CENTER);
            // Rows cannot be changed while no accessory is loaded or in read-only mode; otherwise
            // insert, delete and edit are allowed.
            ranges.setModifyPolicy(row -> form.currentKey() == null || form.isReadOnly()
                    ? EnumSet.noneOf(TableModelSb.Modify.class) : TableModelSb.insertDeleteEditModes);
            // Editor for a single range row, with labels from the Comps.Res bundle.
            DataPanel.createControlsIn(Range.class, ResourceBundle.getBundle("Comps.Res"), ranges.getDataPanel());
            setTableModel("m_recordm_ranges", ranges);
            setListModel("m_recordm_tipoPrezzo", new ItemListModel<>(Arrays.asList(RecordAccessory.UM.values())));
        }

        @Override
        public final void onCommit(boolean commit) throws ValidationException {
            if (!commit) {
                // On load the class choices and the child choices of the range editor are rebuilt
                // from compsArchive, so they include entries added since the page was created.
                setListModel("m_recordm_classC", KeyR.buildCombo(Components_2.instance().compsArchive, false, CompsArchive.Idxs.CC));
                ranges.getDataPanel().setListModel("m_son", new ItemListModel<>(new KeyA("", null)
                        .streamOptions(Components_2.instance().compsArchive, EnumSet.noneOf(CompsArchive.Defaults.class), null)));
            }
            // Fields go to or come from the outer AccessoryView, which holds m_record.
            transferFields(commit, this.form);
        }
    }

    @Override
    final DataPage[] createTabs() {
        // The order of this array is the tab order.
        return new DataPage[] {
            new AccessoryPanel2(this),
            new AccessorySeriesPanel(this),
            new OtherDataPage()
        };
    }

    @Override
    public final KeyIconEx currentKey() {
        return m_id;
    }

    @Override
    public final void setKey(KeyIconEx key) {
        m_id = (KeyA) key;
    }

    @Override
    public final boolean setupPanel(DataPanel p, Consumer<JComponent> onChange) {
        DataPanel.createControlsIn(SearchFilter.class, Components_2.resources, p);
        ItemListModel<ListItem<String>> systems = new KeyY().loadSystemOptions(Components_2.instance().compsArchive,
                EnumSet.of(CompsArchive.Defaults.pr), null);
        p.setListModel("sys", systems);
        // Type choices start with a null entry shown as "----", which listItems reads as no type
        // filter.
        p.setListModel("type", new ItemListModel<>(Stream.concat(Stream.of(new ListItem<KeyA.AccType>(null, "----")),
                Stream.of(KeyA.AccType.values()).map(t -> new ListItem<>(t, t.toString())))));
        p.addActionHandler("sys", onChange);
        p.addActionHandler("type", onChange);
        try {
            // Loads the current filter values into the new controls; a validation failure is
            // ignored so the panel still opens, and with at least two systems the second entry is
            // preselected.
            p.transferFields(false, filter);
            if (systems.getSize() > 1)
                ((SearchComboBox) p.findTypedComponent("sys")).setSelectedIndex(1);
        } catch (ValidationException ex) {
        }
        return true;
    }

    @Override
    final Stream<ListItem<KeyIconEx>> listItems(DataPanel p, IconList l) throws ValidationException {
        IconLoader.prioritize(l);
        // Reads the filter back from the controls first, so the list always follows what is
        // currently shown.
        p.transferFields(true, filter);
        // The code is matched case-insensitively against the code part only, and the typed text is
        // quoted, so characters like '.' or '*' match literally; e.g. "10" keeps codes "A10B" and
        // "100" but not "1X0".
        final String code = filter.code == null ? "" : filter.code.toLowerCase();
        // A key made of the system alone, empty when none is chosen, is where the archive search
        // ordered by idComparator starts.
        final KeyA lookup = new KeyA(filter.sys == null ? "" : filter.sys);
        return Utils.streamOf(Components_2.instance().compsArchive.search(lookup, KeyA.idComparator))
                .filter(k -> (filter.type == null || k.m_type == filter.type)
                        && (code.isEmpty() || ArchiveIf.suffix(k.id()).toLowerCase().matches(".*" + Pattern.quote(code) + ".*")))
                .map(k -> k.toKeyComboItem(Components_2.instance().compsArchive, l));
    }

    @Override
    public final void onCommit(boolean save) throws ValidationException {
        if (!save) {
            final String key;
            // An empty ID means a new accessory, so system and code start blank, and m_record and
            // m_descrR are left as they are.
            if ((key = getID()).isEmpty()) {
                m_system = "";
                m_code = "";
            } else {
                // The ID splits into the system prefix and the code suffix; update fills a fresh
                // record from the archive and returns the description.
                m_system = ArchiveIf.prefix(key);
                m_code = ArchiveIf.suffix(key);
                m_record = new RecordAccessory();
                m_descrR = m_id.update(Components_2.instance().compsArchive, m_record);
            }
        }
        // The fields must be set before this call, which moves them into the controls on load or
        // reads them from the controls on save.
        commitCurrent(save);
        // On save the key writes the record and the description to compsArchive only after
        // commitCurrent has filled them from the form; the editing flag is passed along.
        if (save)
            m_id.set(Components_2.instance().compsArchive, m_record, m_descrR, editing);
    }

    /**
     * Compone il codice dell'accessorio nuovo e ne verifica l'unicità
     */
    final void prepareNewCode() throws ValidationException {
        // Does nothing unless editing is set, so the key then keeps its id.
        if (!editing)
            return;
        // The id is the system followed by the code, e.g. system "ABC" with code "12" gives
        // "ABC12"; an id already in compsArchive is refused with Code_exists.
        m_id.setId(m_system + m_code);
        if (m_id.isIn(Components_2.instance().compsArchive))
            throw new ValidationException(Components_2.resources.getString("Code_exists"));
    }

    /**
     * La pagina delle associazioni (posizioni nelle serie) vale solo per gli accessori automatici
     * @param check false per considerarla sempre valida
     * @return true se la pagina non vale per l'accessorio corrente e va lasciata com'è
     */
    final boolean updateAutomaticTab(boolean check) {
        // With check false the result is always false; with check true it is true when no key is
        // loaded or the key's type is not Automatico.
        return check && (m_id == null || m_id.m_type != KeyA.AccType.Automatico);
    }

    /**
     * Crea un nuovo sistema di accessori
     */
    final void createSystem() {
        JTextField code = new JTextField(3);
        JTextField name = new JTextField(20);
        JPanel panel = new JPanel(new GroupedFlowLayout(2, false));
        panel.add(new javax.swing.JLabel(Components_2.resources.getString("Sistema")));
        panel.add(code);
        panel.add(new javax.swing.JLabel(Components_2.resources.getString("Nome_Sistema")));
        panel.add(name);
        // The dialog repeats until it is cancelled or a system is accepted; the fields keep their
        // text between rounds.
        while (Components_2.instance().askOkCancel(panel, Components_2.resources.getString("Nuovo_Sistema"))) {
            String id = code.getText().trim().toUpperCase();
            // The id is trimmed and upper-cased first, so " ab1 " becomes "AB1" and passes, while
            // "ABCD" or a blank name shows an error and reopens the dialog.
            if (id.length() != 3 || name.getText().trim().isEmpty()) {
                Components_2.instance().error(Components_2.resources.getString("Inserire_un_nome_sistema_valido"),
                        Components_2.resources.getString("Nuovo_Sistema"));
                continue;
            }
            // A false result from isRegistered is reported as an existing code and the dialog
            // reopens; on true the list is reloaded and the loop ends.
            if (!new KeyY(id, name.getText().trim()).isRegistered(Components_2.instance().compsArchive)) {
                Components_2.instance().error(Components_2.resources.getString("Code_exists"),
                        Components_2.resources.getString("Nuovo_Sistema"));
                continue;
            }
            reloadList();
            return;
        }
    }

    @Override
    public final boolean validateInput() {
        // Always accepts, and leaves a new empty record, a blank description and a key with an
        // empty id in place.
        m_record = new RecordAccessory();
        m_descrR = "";
        m_id = new KeyA("");
        return true;
    }

    @Override
    final boolean canSave() {
        return true;
    }

    @Override
    public final void loadData() {
        throw new IllegalArgumentException();
    }

    @Override
    public final void deleteKey(KeyEx<CompsArchive.Idxs, CompsArchive.Sets> key) {
        // The key must be an accessory key, since it is cast to KeyA.
        Components_2.instance().compsArchive.deleteAccessory((KeyA) key);
    }

    // Applicazione degli sconti: prezzo dell'accessorio e delle sue finiture, per serie e classe commerciale
    @Override
    public final void applyDiscounts(List<DiscountSection> discounts, List<DiscountAccessory> discountAccessories) {
        CompsArchive archive = Components_2.instance().compsArchive;
        // Only the price at the current price list index changes, both for accessories and for
        // their finishes.
        int pl = Components_2.instance().currPrice;
        for (Iterator<KeyA> iterator = archive.entriesOf(CompsArchive.Idxs.Accs); iterator.hasNext();) {
            KeyA k = iterator.next();
            RecordAccessory acc = (RecordAccessory) k.getRecord(archive);
            for (DiscountAccessory discount : discountAccessories) {
                // Every applicable discount is applied in list order, so two that both apply
                // compound on the same price.
                if (discount.isApplicable(ArchiveIf.prefix(k.id()), acc.m_classC)) {
                    acc.m_price[pl] = discount.applyVariation(acc.m_price[pl]);
                    // The finishes are found by iterating from a KeyAF built on the accessory id,
                    // and each gets the same variation as the accessory.
                    archive.iterate(new KeyAF(k.id())).forEachRemaining(kf -> {
                        RecordAF finish = (RecordAF) kf.getRecord(archive);
                        finish.m_price[pl] = discount.applyVariation(finish.m_price[pl]);
                    });
                }
            }
        }
    }

    @Override
    public final ArrayList<ArrayList<Object[]>> buildRows(ListModel<ListItem<KeyIconEx>> arch) {
        // One record is reused for every row; update refills it before its values are read, so
        // each row shows its own accessory.
        RecordAccessory acc = new RecordAccessory();
        ArrayList<ArrayList<Object[]>> rows = new ArrayList<>();
        // All rows go into one group, the only inner list.
        rows.add(new ArrayList<>());
        for (int i = 0; i < arch.getSize(); i++) {
            final KeyA akey = (KeyA) arch.getElementAt(i).value;
            String descr = akey.update(Components_2.instance().compsArchive, acc);
            // Columns are system, code, description, type, unit, price at the current price list,
            // and the two record values; a null type or unit becomes "".
            rows.get(0).add(new Object[] {
                ArchiveIf.prefix(akey.id()),
                ArchiveIf.suffix(akey.id()),
                descr,
                Objects.toString(akey.m_type, ""),
                Objects.toString(akey.m_um, ""),
                Utils.formatCurrency(acc.m_price[Components_2.instance().currPrice]),
                acc.m_confezione,
                acc.m_montaggio
            });
        }
        return rows;
    }
}
