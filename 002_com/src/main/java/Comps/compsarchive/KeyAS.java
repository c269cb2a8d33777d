/*
 * Key for accessory series records: an id plus a series string, stored after the inherited fields
 * and used as the tie-breaker when ids are equal. It belongs to the AS index and links to a KeySA
 * built from it under the SA group. Its list filter tests the series rather than the id.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyEx;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class KeyAS extends KeyEx<CompsArchive.Idxs, CompsArchive.Sets> implements ListFilter {
    static final long serialVersionUID = 1L;
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(series);
    }
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        series = (String) oi.readObject();
    }

    public String series;
    public KeyAS() {}
    public KeyAS(String key,String series,int offset) {
        setId(key);
        this.series = series;
        setOffset(offset);
    }
    /**
     * The second argument is stored as the series despite its parameter name, and the offset
     * defaults to -1 as in the single-argument form.
     */
    public KeyAS(String key,String suffix) {
        this(key,suffix,-1);
    }
    public KeyAS(String key) {
        this(key,"",-1);
    }

    @Override
    public int compareTo(Indexed other) {
        return compareId((Indexed)other);
    }
    @Override
    public int compareId(Indexed other) {
        KeyAS o = (KeyAS) other;
        int r ;
        if((r = super.compareId(other)) == 0) {
            // Records that share an id are ordered by their series text, so series "S1" comes
            // before "S2".
            r = series.compareTo(o.series);
        }
        return r;
    }
    public CompsArchive.Idxs getIndex() {
        return CompsArchive.Idxs.AS;
    }
    @Override
    public final boolean accept(List<String> lst,boolean impblock) {
        // This matches on the series, so every record of a listed series passes whatever its own
        // id is.
        return lst.contains(series);
    }
    @Override
    public final String getTitle() {
        return id();
    }
    public CompsArchive.Idxs getSecondaryIndex() {
        return CompsArchive.Idxs.SA;
    }
    @Override
    public Indexed<CompsArchive.Idxs> getLinked() {
        return new KeySA(this);
    }
    @Override
    final protected CompsArchive.Sets recordType() {
        return CompsArchive.Sets.accSeriesSet;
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
