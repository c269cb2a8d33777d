/*
 * Edits a section's commercial data in a dialog that shows two form panels, a finishes table and a
 * bar-length table. CommTableModel loads the KeyPF entries of the form ID into CommData rows. When
 * editing ends, it writes them back to the archive at the current price list index.
 * BarLenTableModel holds the list of bar lengths and is registered under the name
 * m_recordm_differents. onCommit refills the finish code combo on load, then transfers form fields
 * and syncs the finishes table.
 */
package Components;

import Comps.compsarchive.CommData;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyPF;
import Comps.compsarchive.RecordSection;

import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.RangeException;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.swingEx.table.DataTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javax.swing.JScrollPane;

public final class CommercialPanel extends DataTableDialog {
    
    /**
     * Column specs for the finishes table, in the order bar length, code, price.
     */
    private static ColumnSpec[] columns = {
            new ColumnSpec(Components_2.resources.getString("Lunghezza_barra"), 80, 4),
            new ColumnSpec(Components_2.resources.getString("Codice"), 100, 2),
            new ColumnSpec(Components_2.resources.getString("Prezzo"), 80, 4)};
    private final CommTableModel commTableModel;
    private final BarLenTableModel barTableModel;
    /**
     * Single-column spec for the bar-length table.
     */
    private static ColumnSpec[] barColumns =  {
            new ColumnSpec(Components_2.resources.getString("Lunghezza_barra"), 100, 4)};
    private final DataTable table;
     
    /**
     * Each row of the finishes table is a CommData holding code, price and bar length for one
     * KeyPF entry of the form.
     */
    final class CommTableModel extends TableModelSb {
        
        private CommercialPanel owner;
        
        public CommTableModel(ColumnSpec[] cols) {
            super(cols);
            this.owner=CommercialPanel.this;
            // Two rows count as duplicates when their m_code values are equal.
            this.setDuplicateTest((t,o) -> ((CommData)t).m_code.equals(((CommData)o).m_code));
            // While the form has no current key no modification is allowed; once a key exists the
            // table takes insertDeleteEditModes.
            this.setModifyPolicy((i) -> this.owner.form.currentKey()==null ? 
                EnumSet.noneOf(Modify.class) : insertDeleteEditModes);
            
        }
        
        @Override
        public final void onEditStart(boolean edit) throws ValidationException {
            
            // When editing ends, rows are matched to archive keys by suffix against the row code.
            // With archive suffixes A and B and rows A and C, A gets its price and bar length
            // updated, C is registered as a new KeyPF and B is unlinked.
            if (edit) {
                List<KeyPF> nul = Components_2.instance().compsArchive.findAll(new KeyPF(this.owner.form.getID()));
                Optional<KeyPF> of;
                for (Object item : this.getRows()) {        
                    final CommData row = (CommData) item;
                    
                        if ((of = nul.stream().filter(f -> row.m_code.equals(f.suffix)).findFirst()).isPresent()) {
                    // record esistente ma potrebbe essere cambiato il prezzo
                            KeyPF f = of.get();
                            // Only the slot of the current price list is overwritten; the other
                            // price slots of the same key keep their values.
                            f.m_price[Components_2.instance().currPrice] = row.m_price;
                            f.m_barLen = row.m_barLen;
                            // Removing the matched key leaves nul holding only keys that have no
                            // row, which the loop below unlinks.
                            nul.remove(f); // Fine dell'aggiornamento della riga f
                        } else {
                            new KeyPF(this.owner.form.getID(), row.m_code, row.m_price, row.m_barLen)
                                    .isRegistered(Components_2.instance().compsArchive); // nuovo record
                        }
                    };
                    for (KeyPF key : nul) { 
                    // Tutti quelli rimasti da eliminare
                        key.unlink(Components_2.instance().compsArchive);
                    }
            } else {
                // carica i record nella tabella
                this.clearRows();
                // Loads one row per KeyPF of the form ID, taking the price from the current price
                // list slot.
                Components_2.instance().compsArchive.iterate(new KeyPF(this.owner.form.getID()))
                        .forEachRemaining(key -> this.addRow(
                                new CommData(key.suffix, key.m_price[Components_2.instance().currPrice], key.m_barLen)));
                }
            }
        
        @Override
        public final TableData createRow() throws ValidationException {
            return new CommData(2000.0);
        }
        
        @Override
        public final void validateRow(boolean commit, TableData t) throws ValidationException {
            final CommData rowData=(CommData)t;
            // Base validation runs first; the minimum bar length of 1000 is enforced only on
            // commit, so a shorter value is tolerated while a row is still being edited.
            super.validateRow(commit, t);
            if (commit && rowData.m_barLen<1000) { 
                throw new RangeException(false, Components_2.resources.getString("Lunghezza_barra"), "1000");
            }
        }
    }
    
    /**
     * Rows here are CommData too, but the constructor hides their code and price controls, so only
     * the bar length is edited.
     */
    final class BarLenTableModel extends TableModelSb {
        
        private CommercialPanel owner;
        
        public BarLenTableModel(ColumnSpec[] cols) {
            super(cols);
            this.owner=CommercialPanel.this;
            this.sortColumn = 0;
            // Rows sort on the bar length column. Without a current key only avoidSort is granted;
            // with a key rows can be inserted and deleted, but no edit mode is granted.
            this.setModifyPolicy(x -> this.owner.form.currentKey()==null ?
                    EnumSet.of(Modify.avoidSort) :  EnumSet.of(Modify.canDelete, Modify.canInsert, Modify.avoidSort) );
        }
        
        @Override
        public final TableData createRow() throws ValidationException {
            return new CommData(1000.0);
        }
        
        @Override
        public final void validateRow(boolean commit, TableData t) throws ValidationException {
            final CommData rowData=(CommData)t;
            super.validateRow(commit, t);
            if (commit && rowData.m_barLen<1000) { 
                throw new RangeException(false, Components_2.resources.getString("Lunghezza_barra"), "1000");
            }
        }
    }

    public CommercialPanel(SectionPanel form) {
        super(new BorderLayout());
        setTitle(Components_2.resources.getString("Dati_commerciali"));
        this.form=form;

        // panels[3] goes on top and panels[5] in the centre; the finishes table's scroll pane is
        // then added inside panels[5].
        this.add(form.panels[3], BorderLayout.NORTH);
        this.add(form.panels[5], BorderLayout.CENTER);
        commTableModel = new CommTableModel(columns);
        table = new DataTable(commTableModel);
        commTableModel.getDataPanel();
        DataPanel.createControlsIn(CommData.class, Components_2.resources, commTableModel.getDataPanel());
        JScrollPane scrollPane;
        setTitledBorder(scrollPane = new JScrollPane(table), Components_2.resources.getString("Finiture"));
        scrollPane.setPreferredSize(new Dimension(200, 240));
        this.form.panels[5].add(scrollPane);
        barTableModel = new BarLenTableModel(barColumns);
        // Registers the bar-length model under the field name m_recordm_differents.
        setTableModel("m_recordm_differents",barTableModel);
        barTableModel.getDataPanel();
        DataPanel.createControlsIn(CommData.class, Components_2.resources, barTableModel.getDataPanel());
        // Both tables get controls built from CommData; the bar-length table shows only the bar
        // length, so the price and code controls are hidden.
        barTableModel.getDataPanel().hideControl("m_price");
        barTableModel.getDataPanel().hideControl("m_code");
    }

    @Override
    public final void onCommit(boolean commit) throws ValidationException {
        
        // On load, the m_code combo of the finishes table is refilled from KeyF entries of kind 3,
        // with no default options, before fields and rows are transferred.
        if (!commit) {
            SearchComboBox<ListItem<String>> comp = 
                    (SearchComboBox<ListItem<String>>)commTableModel.getDataPanel().findTypedComponent("m_code");
            comp.setModel(new KeyF((byte) 3)
                .buildOptions(Components_2.instance().compsArchive, EnumSet.noneOf(CompsArchive.Defaults.class), comp));
        }
            
        super.transferFields(commit, this.form);
        
        super.syncTable(commTableModel, commit);
        // Writes back the bar length read for the current price list index; other price lists are
        // not touched.
        if (commit) {
            // Reimposta la lunghezza barra per il listino corrente
            ((SectionPanel)this.form).m_record.setCommercialValue(Components_2.instance().currPrice, 
                    RecordSection.Commercials.barLen, 
                    ((SectionPanel)this.form).m_record.getCommercialValue(Components_2.instance().currPrice, RecordSection.Commercials.barLen));
        }
    }
}
