/*
 * Edits the numeric values of the profiles whose use equals m_use, one text field per
 * RecordUse.Values constant. Picking a profile in the combo calls onCommit(false), which looks up
 * that profile's key, loads its record into the fields and remembers the key in current.
 * onCommit(true) parses the fields back into the record of current and returns without reloading.
 * A save therefore writes to the profile loaded last.
 */
package Components;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordUse;

import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.editor.GroupedFlowLayout;
import com.mirivia.utils.Utils;

import java.text.ParseException;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Pagina del blocco persiana: le quote dei profili usati come stecca
 */
public final class ShutterPage extends DataPage {
    /**
     * The use every listed profile must have; its supports method also decides which values are
     * editable and saved.
     */
    ArchiveIf.Use m_use = ArchiveIf.Use.ShutterSlat;
    private final JComboBox<String> profiles = new JComboBox<>();
    private final EnumMap<RecordUse.Values, JTextField> fields = new EnumMap<>(RecordUse.Values.class);
    /**
     * Key of the profile shown; null when nothing is selected or found, which disables every field
     * and turns a save into a no-op.
     */
    private KeyU current;

    public ShutterPage() {
        super(new GroupedFlowLayout(2, false));
        setTitle(Components_2.resources.getString("Blocco_Persiana"));
        add(new JLabel(Components_2.resources.getString("Profili")));
        add(profiles);
        for (RecordUse.Values v : RecordUse.Values.values()) {
            JTextField field = new JTextField(8);
            fields.put(v, field);
            add(new JLabel(v.toString()));
            add(field);
        }
        // A new selection reloads the fields without saving edits made to the previous profile.
        profiles.addActionListener(e -> {
            try {
                onCommit(false);
            } catch (ValidationException ex) {
                Components_2.instance().showException(ex);
            }
        });
    }

    /** Profili che hanno l'impiego della pagina */
    private Vector<String> useProfiles() {
        Vector<String> ids = new Vector<>();
        // Scans the archive's Use index and keeps the id of each key with a matching use, in index
        // order.
        for (Iterator<KeyU> it = Components_2.instance().compsArchive.entriesOf(CompsArchive.Idxs.Use); it.hasNext();) {
            KeyU ku = it.next();
            if (ku.m_use == m_use)
                ids.add(ku.id());
        }
        return ids;
    }

    @Override
    public final void onCommit(boolean save) throws ValidationException {
        if (save && current != null) {
            RecordUse ru = (RecordUse) current.getRecord(Components_2.instance().compsArchive);
            try {
                for (RecordUse.Values v : RecordUse.Values.values())
                    if (m_use.supports(v))
                        ru.m_values[v.ordinal()] = Utils.parseDouble(fields.get(v).getText().trim());
            } catch (ParseException ex) {
                // The first unparseable field stops the loop; values parsed before it are already
                // in the record.
                throw new ValidationException(ex.getMessage());
            }
            return;
        }
        // The list is filled only while empty: it is built on the first load, and built again
        // later only if no profile was found.
        if (profiles.getItemCount() == 0)
            profiles.setModel(new DefaultComboBoxModel<>(useProfiles()));
        String id = (String) profiles.getSelectedItem();
        // No key equal to (id, m_use) in the archive leaves current null.
        current = id == null ? null : (KeyU) new KeyU(id, m_use).findIdentical(Components_2.instance().compsArchive);
        // A fresh RecordUse supplies the values shown when there is no profile.
        RecordUse ru = current == null ? new RecordUse() : (RecordUse) current.getRecord(Components_2.instance().compsArchive);
        for (RecordUse.Values v : RecordUse.Values.values()) {
            fields.get(v).setText(Double.toString(ru.m_values[v.ordinal()]));
            fields.get(v).setEnabled(current != null && m_use.supports(v));
        }
    }
}
