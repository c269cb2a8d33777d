/*
 * Key for records in the AF index, identified by an id plus a suffix string that is serialized
 * after the inherited fields. Ordering compares the inherited id first and looks at the suffix
 * only on ties. The list filter tests the id alone and ignores the suffix.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyEx;
import com.beldenex.db.TextKeyed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class KeyAF extends KeyEx<CompsArchive.Idxs, CompsArchive.Sets> implements ListFilter,TextKeyed {
    static final long serialVersionUID = 1L;
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(suffix);
    }
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        suffix = (String) oi.readObject();
    }

    public String suffix;
    public KeyAF() {}
    private KeyAF(String key,String suffix,int offset) {
        setId(key);
        this.suffix = suffix;
        setOffset(-1);
    }
    public KeyAF(String key,String suffix) {
        this(key,suffix,-1);
    }
    public KeyAF(String key) {
        this(key,"",-1);
    }

    @Override
    public int compareTo(Indexed other) {
        return compareId((Indexed)other);
    }
    @Override
    public final int compareId(Indexed other) {
        KeyAF o = (KeyAF) other;
        int r ;
        if((r = super.compareId(other)) == 0) {
            // The suffix breaks ties: with equal ids, suffixes "A" and "B" give a negative result,
            // so "A" sorts first.
            r = suffix.compareTo(o.suffix);
        }
        return r;
    }
    @Override
    public final boolean accept(List<String> lst,boolean impblock) {
        return lst.contains(id());
    }
    @Override
    final protected CompsArchive.Sets recordType() {
        return CompsArchive.Sets.afSet;
    }
    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.AF;
    }
    @Override
    public final String getTitle() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    @Override
    public final String getTextKey() {
        // The suffix is appended directly to the id with no separator, so id "K1" with suffix "x"
        // gives "C$K1x".
        return "C$" + id() + suffix;
    }


}
