/*
 * Edits the finish entries of the archive. A filter panel narrows the finish list by code, and a
 * single FinishMain tab edits the selected finish. Selected finishes can be deleted after
 * confirmation, or exported as report rows. The editor state is the key m_id, its RecordFinish
 * m_record, and the code and description fields that FinishMain transfers. onCommit(false) loads
 * these from the key before commitCurrent, and onCommit(true) writes them back through the key
 * afterwards.
 */
package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyPF;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.RecordFinish;

import com.beldenex.db.KeyEx;
import com.mirivia.swingEx.MessageList;
import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.ListModel;

public class FinishEditor extends ItemEditorPanel {
    
    /**
     * Holds the filter text typed into the search panel that setupPanel builds.
     */
    public static class CodeData {
        @Data(control = DataPanel.Ctrl.TextField, title = "Codice")
        String code;
    }
    @Data(control = DataPanel.Ctrl.TextField, title = "Finitura", required = true, helpText = "#")
    private String m_code;

    @Data(control = DataPanel.Ctrl.TextField, title = "Descrizione")
    private String m_descrR;

    @Data(control = DataPanel.Ctrl.Indirect)
    KeyF m_id = null;

    @Data(control = DataPanel.Ctrl.Indirect)
    RecordFinish m_record;
    private final CodeData codeData=new CodeData();

    @Override
    public final KeyIconEx currentKey() {
        return m_id;
    }

    @Override
    public final void setKey(KeyIconEx key) {
        m_id = (KeyF) key;
    }

    @Override
    public final boolean setupPanel(DataPanel panel, Consumer<JComponent> consumer) {
        panel.createControls(CodeData.class, Components_2.resources);
        return true;
    }

    @Override
    final DataPage[] createTabs() {
        return new DataPage[]{new FinishMain(this) };
    }

    @Override
    final Stream<ListItem<KeyIconEx>> listItems(DataPanel panel, IconList list) throws ValidationException {
        // The filter panel is read into codeData each time the list is built. The lowercased text
        // is used as a regular expression between .* on both sides, so a finish is kept when the
        // filter is empty or its lowercased id contains a match. For example, filter "Ros" keeps
        // the id "Grosso".
        panel.transferFields(true, codeData);
        codeData.code=codeData.code.toLowerCase();
        return Utils.<KeyF>streamOf(Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.Finish))
                .filter(f -> {
                    return !(!codeData.code.isEmpty() && !f.id().toLowerCase().matches(".*" + codeData.code + ".*"));
                })
                .map(t -> t.toKeyComboItem(Components_2.instance().compsArchive, list));
    }

    @Override
    public final void onCommit(boolean commit) throws ValidationException {
        if (!commit) {
            String id = getID();
            if (this.editing) {
                // While editing, m_code is cleared. Otherwise it takes the ID, and a fresh
                // m_record is filled by m_id.update, whose return value becomes the description.
                m_code=new String();
            } else {
                m_code=id;
                m_record = new RecordFinish();
                m_descrR = m_id.update(Components_2.instance().compsArchive, m_record);
            }
        }
        commitCurrent(commit);
        if (commit) { // Aggiorna la Key
            // The key takes the committed code as its id before set stores the record, the
            // description and the editing flag in the archive.
            m_id.setId(m_code);
            m_id.set(Components_2.instance().compsArchive, m_record, m_descrR, this.editing);
        }
    }

    @Override
    public final void loadData() {
        throw new java.lang.IllegalArgumentException();
    }

    @Override
    final boolean needsReload() {
        return true;
    }

    @Override
    public final boolean validateInput() {
        // Starts from an empty key and a blank record, and always returns true.
        m_id = new KeyF("");
        m_record = new RecordFinish();
        return true;
    }

    @Override
    public final void deleteSelected() {
        // Deletion is skipped while editing. For each selected finish, the confirmation lists the
        // ids of AF and PF entries whose suffix equals the finish id, so the references are shown
        // before any key is deleted.
        if (!this.editing) {
            List<ListItem<KeyIconEx>> items = getSelectedItems();
            if (!items.isEmpty()) {
                final MessageList confirm = new MessageList(Components_2.resources.getString("Sei_sicuroF"));
                items.forEach(i -> { // Build the confirm message
                    KeyF key = (KeyF) i.value;
                    confirm.addAll(Utils.<KeyAF>streamOf(Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.AF))
                            .filter(af -> af.suffix.equals(key.id()))
                            .map(af -> af.id()).collect(Collectors.toList()));
                    confirm.addAll(Utils.<KeyPF>streamOf(Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.PF))
                            .filter(pf -> pf.suffix.equals(key.id()))
                            .map(pf -> pf.id()).collect(Collectors.toList()));
                });
                if (confirm.confirm(Components_2.instance(), true)) { // Chiedi conferma
                    items.forEach(i -> deleteKey((KeyEx) i.value));
                    // After deletion, the selection is cleared and the panel reset.
                    selectItem(null);
                    reset();
                }
            }
        }
    }

    @Override
    public final ArrayList<ArrayList<Object[]>> buildRows(ListModel<ListItem<KeyIconEx>> items) {
        // A single RecordFinish is reused for every row. Array initializer elements are evaluated
        // left to right, so update fills it before the three price reads of the same row.
        RecordFinish r = new RecordFinish();
        ArrayList<ArrayList<Object[]>> report = new ArrayList<>();
        ArrayList<Object[]> dataMat;
        // The report holds one group. Each row has the id, the description, and the current price
        // list's m_priceKg, m_pricePerEst and m_priceSupVis formatted as currency.
        report.add(dataMat = new ArrayList<>());
        for (int i = 0; i < items.getSize(); ++i) {
            KeyF f;
            dataMat.add(new Object[]{(f = (KeyF) items.getElementAt(i).value).id(),
                        f.update(Components_2.instance().compsArchive, r),
                        Utils.formatCurrency(r.m_priceKg[Components_2.instance().currPrice]),
                        Utils.formatCurrency(r.m_pricePerEst[Components_2.instance().currPrice]),
                        Utils.formatCurrency(r.m_priceSupVis[Components_2.instance().currPrice])});
        }
        return report;
    }
}
