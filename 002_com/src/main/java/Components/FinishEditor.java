package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.RecordFinish;

import com.beldenex.db.KeyEx;
import com.mirivia.swingEx.ConfirmDialog;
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
        panel.createControls(CodeData.class, ComponentsApp.resources);
        return true;
    }

    @Override
    final DataPage[] createTabs() {
        return new DataPage[]{new FinishMain(this) };
    }

    @Override
    final Stream<ListItem<KeyIconEx>> filterItems(DataPanel panel, IconList list) throws ValidationException {
        panel.transferFields(true, codeData);
        codeData.code=codeData.code.toLowerCase();
        return Utils.streamOf(ComponentsApp.instance().compsArchive.iterateAll(CompsArchive.Idxs.Finish))
                .filter(f -> {
                    return !(!codeData.code.isEmpty() && !f.id().toLowerCase().matches(".*" + codeData.code + ".*"));
                })
                .map(t -> t.toComboItem(ComponentsApp.instance().compsArchive, list));
    }

    @Override
    public final void onCommit(boolean commit) throws ValidationException {
        if (!commit) {
            String id = getID();
            if (this.editing) {
                m_code=new String();
            } else {
                m_code=id;
                m_record = new RecordFinish();
                m_descrR = m_id.update(ComponentsApp.instance().compsArchive, m_record);
            }
        }
        super.commitPages(commit);
        if (commit) { // Aggiorna la Key
            m_id.setId(m_code);
            m_id.set(ComponentsApp.instance().compsArchive, m_record, m_descrR, this.editing);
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
        m_id = new KeyF("");
        m_record = new RecordFinish();
        return true;
    }

    @Override
    public final void deleteSelected() {
        if (!this.editing) {
            List<ListItem<KeyIconEx>> items = getSelectedItems();
            if (!items.isEmpty()) {
                final ConfirmDialog confirm = new ConfirmDialog(ComponentsApp.resources.getString("Sei_sicuroF"));
                items.forEach(i -> { // Build the confirm message
                    KeyF key = (KeyF) i.value;
                    confirm.addAll(Utils.streamOf(ComponentsApp.instance().compsArchive.iterateAll(CompsArchive.Idxs.AF))
                            .filter(af -> af.suffix.equals(key.id()))
                            .map(af -> af.id()).collect(Collectors.toList()));
                    confirm.addAll(Utils.streamOf(ComponentsApp.instance().compsArchive.iterateAll(CompsArchive.Idxs.PF))
                            .filter(pf -> pf.suffix.equals(key.id()))
                            .map(pf -> pf.id()).collect(Collectors.toList()));
                });
                if (confirm.ask(ComponentsApp.instance(), true)) { // Chiedi conferma
                    items.forEach(i -> deleteKey((KeyEx) i.value));
                    selectItem(null);
                    reset();
                }
            }
        }
    }

    @Override
    public final ArrayList<ArrayList<Object[]>> buildReport(ListModel<ListItem<KeyIconEx>> items) {
        RecordFinish r = new RecordFinish();
        ArrayList<ArrayList<Object[]>> report = new ArrayList<>();
        ArrayList<Object[]> dataMat;
        report.add(dataMat = new ArrayList<>());
        for (int i = 0; i < items.getSize(); ++i) {
            KeyF f;
            dataMat.add(new Object[]{(f = (KeyF) items.getElementAt(i).value).id(),
                        f.update(ComponentsApp.instance().compsArchive, r),
                        Utils.formatCurrency(r.m_priceKg[ComponentsApp.instance().currPrice]),
                        Utils.formatCurrency(r.m_pricePerEst[ComponentsApp.instance().currPrice]),
                        Utils.formatCurrency(r.m_priceSupVis[ComponentsApp.instance().currPrice])});
        }
        return report;
    }
}
