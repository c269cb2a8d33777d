/*
 * Key for the AH index that pairs an id with an integer sort position; compareId orders by the
 * inherited id and then by sortIndex. getLinked produces the mirrored KeyHA entry in the HA index,
 * which orders the same data by position first. Together the two keys support lookups by id and by
 * position.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class KeyAH extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> implements ListFilter {
    static final long serialVersionUID = 1L;
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeInt(sortIndex);
    }
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        sortIndex = oi.readInt();
    }

    public int sortIndex;

    public KeyAH() {}
    public KeyAH(String key,int ix) {
        setId(key);
        sortIndex = ix;
    }
    public KeyAH(String key) {
        this(key,0);
    }

    @Override
    public int compareTo(Indexed other) {
        return compareId((Indexed)other);
    }
    @Override
    public int compareId(Indexed other) {
        KeyAH o = (KeyAH) other;
        int r ;
        if((r = super.compareId(other)) == 0) {
            // The subtraction carries the sign of the difference: sortIndex 2 against 5 yields -3,
            // which places the first key earlier.
            r = sortIndex - o.sortIndex;
        }
        return r;
    }
    public CompsArchive.Idxs getSecondaryIndex() {
        return CompsArchive.Idxs.HA;
    }
    @Override
    public Indexed<CompsArchive.Idxs> getLinked() {
        // The arguments are swapped because KeyHA takes the position first and the id second.
        return new KeyHA(sortIndex,id());
    }
    @Override
    public final boolean accept(List<String> lst,boolean impblock) {
        return lst.contains(id());
    }
    @Override
    public final String getTitle() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public CompsArchive.Idxs getIndex() {
        return CompsArchive.Idxs.AH;
    }

    @Override
    public CompsArchive.Idxs getIndexKind() {
        return getIndex();
    }
    @Override
    public CompsArchive.Idxs getGroupKey() {
        return getSecondaryIndex();
    }
}
