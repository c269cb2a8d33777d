/*
 * Text-keyed icon record for the CE set and index that holds only an id; its text key is the id
 * with an E$ prefix.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.TextKeyed;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyCE extends KeyIconEx implements TextKeyed {
    static final long serialVersionUID = 1L;
    public KeyCE() {}
    public KeyCE(String key) {
        setId(key);
    }

    @Override
    final Icon createIcon(JComponent control, int height) {
        // Every record shows the same document-type icon, so the control and height arguments are
        // ignored.
        return ArchiveIf.DocType.CE.getIconImage();
    }
    @Override
    public final String getTextKey() {
        return "E$" + id();
    }
    @Override
    final protected CompsArchive.Sets recordType() {
        return CompsArchive.Sets.ceSet;
    }
    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.CE;
    }
}
