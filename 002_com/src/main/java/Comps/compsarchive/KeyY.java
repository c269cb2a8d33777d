/*
 * Defines a key for system records in the Systems index, holding an id and a display name that is
 * externalized after the parent's data. loadSystemOptions lists systems as combo items after the
 * archive's default entries. When an account type is given, it leaves out systems that have no
 * account of that type. It checks this by searching for a KeyT with that type and the system's id
 * prefix, using the comparator that matches on type and prefix.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.KeyId;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.stream.Stream;

public class KeyY extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {

    static final long serialVersionUID = 1L;
    private String m_name;

    static {
        // Loads the Comps.Res bundle when the class is initialized and discards the result. If the
        // bundle cannot be found, getBundle throws MissingResourceException and the class fails to
        // load.
        ResourceBundle.getBundle("Comps.Res");
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_name);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_name = (String) in.readObject();
    }

    public KeyY() {
    }

    public KeyY(String id, String name) {
        setId(id);
        m_name = name;
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.Systems;
    }

    /**
     * Each item uses the prefix of the system id as its value and m_name as its label. A null type
     * keeps every system.
     */
    public final ItemListModel<ListItem<String>> loadSystemOptions(CompsArchive cs, EnumSet<CompsArchive.Defaults> defaults, KeyA.AccType type) {
        return new ItemListModel<>(Stream.concat(CompsArchive.defaultCombos(defaults), Utils.streamOf(cs.iterate(this)).filter(y -> {
            // keep systems with an account of the given type, or every system when no type is given
            return type == null || new KeyT(type, ArchiveIf.prefix(y.id())).findWith(cs, KeyT.accountComparator) != null;
        }).map(y -> { return new ListItem<>(ArchiveIf.prefix(y.id()), ((KeyY) y).m_name);})));
    }
}
