/*
 * Reverse companion of KeyAH for the HA index: it holds the same id and sortIndex, but compareId
 * orders by sortIndex first and id second. getLinked returns the KeyAH counterpart under the AH
 * group.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;

import java.util.Comparator;
import java.util.ResourceBundle;

public class KeyHA extends KeyAH {
    static final long serialVersionUID = 1L;
    static {
        ResourceBundle.getBundle("Comps.Res");
    }

    /**
     * Compares sort positions only, so entries at the same position with different ids are equal
     * under getComparator but not under compareId.
     */
    static private Comparator<Indexed> orderComparator = (Indexed k1,Indexed k2) -> {
        KeyAH a1 = (KeyAH)k1;
        KeyAH a2 = (KeyAH)k2;
        return a1.sortIndex - a2.sortIndex;
    };
    public KeyHA() {}
    public KeyHA(int ix,String key) {
        super(key,ix);
    }
    public KeyHA(int ix) {
        this(ix,"");
    }
    @Override
    public final int compareId(Indexed other) {
        KeyHA o = (KeyHA) other;
        int r ;
        // Position 1 with id "Z" sorts before position 2 with id "A", because ids only break ties.
        if((r = sortIndex - o.sortIndex) == 0) {
            r = id().compareTo(o.id());
        }
        return r;
    }
    @Override
    final protected Comparator<? super Indexed<CompsArchive.Idxs>> getComparator() {
        return orderComparator;
    }
    @Override
    public final CompsArchive.Idxs getSecondaryIndex() {
        return CompsArchive.Idxs.AH;
    }
    @Override
    public final Indexed<CompsArchive.Idxs> getLinked() {
        // This swaps back to KeyAH's id-first argument order, so linking twice gives a key with
        // the original values.
        return new KeyAH(id(),sortIndex);
    }
    @Override
    public final CompsArchive.Idxs getIndex() {
        return CompsArchive.Idxs.HA;
    }
    @Override
    final protected com.beldenex.db.KeyId.Get lookupMode() {
        return KeyId.Get.restrict;
    }
    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return getIndex();
    }
    @Override
    public final CompsArchive.Idxs getGroupKey() {
        return getSecondaryIndex();
    }
    @Override
    public int compareTo(Indexed other) {
        return compareId((Indexed)other);
    }
}
