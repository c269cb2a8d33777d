/*
 * Key for CEST index entries that tie an id to a file path and a label, all three serialized after
 * the inherited fields and compared in that order. collectIds scans the whole CEST index and
 * gathers the ids and paths of entries whose label equals a given color string.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class KeyCEST extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {
    static final long serialVersionUID = 1L;
    public String label;
    private String path;

    /**
     * Either output list may be null to skip it. A value already present is not added again, so
     * results keep first-seen order without duplicates, and entries already in a list before the
     * call also block matching additions.
     */
    static public void collectIds(CompsArchive arch,String color,ArrayList<String> ids,ArrayList<String> paths) {
        final Iterator<KeyCEST> it;
        Utils.streamOf(it = arch.entriesOf(CompsArchive.Idxs.CEST))
          .filter((k) -> { return k.label.equals(color); })
          .forEach((k) -> {
              if(ids != null && !ids.contains((k.id()))) ids.add(k.id());
              if(paths != null && !paths.contains(k.path)) paths.add(k.path);
          });
    }

    public KeyCEST() {}
    public KeyCEST(String key) {
        this(key,"","");
    }
    /**
     * writeExternal emits the path as held, so backslashes passed here are converted to forward
     * slashes only when the record is read back.
     */
    public KeyCEST(String key,String path,String lab) {
        this.setId(key);
        this.path = path;
        label = lab;
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(path);
        oo.writeObject(label);
    }
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        // stored paths always use forward slashes
        path = ((String) oi.readObject()).replace('\\','/');
        label = (String) oi.readObject();
    }

    @Override
    public int compareTo(Indexed other) {
        return compareId((Indexed)other);
    }
    static {
        Comparator<Indexed> idComparator = (Indexed k1,Indexed k2) -> {
            KeyCEST m1 = ((KeyCEST)k1);
            KeyCEST m2 = ((KeyCEST)k2);
            int r ;
            if((r = m1.id().compareTo(m2.id())) == 0) {
                r = m1.path.compareTo(m2.path);
            }
            return r;
        };
    }
    @Override
    public final int compareId(Indexed other) {
        KeyCEST o = (KeyCEST) other;
        int r ;
        if((r = super.compareId(other)) == 0) {
            r = path.compareTo(o.path);
        }
        if(r == 0) {
            r = label.compareTo(o.label);
        }
        return r;
    }
    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.CEST;
    }
}
