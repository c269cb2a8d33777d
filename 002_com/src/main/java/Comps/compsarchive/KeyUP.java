/*
 * Defines the UP counterpart of KeyU. It sorts entries by use and then by id, and its primary and
 * secondary indexes are UP and U, the reverse of KeyU's. Its getLinked returns a KeyU with the
 * same id, use and offset, which mirrors KeyU.getLinked. loadIdOptions lists the id of every entry
 * reached by iterating the archive with this key.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.Utils;

import java.util.Comparator;

public class KeyUP extends KeyU {

    static final long serialVersionUID = 1L;

    public KeyUP() {
    }

    /**
     * Copies id, use and offset, so this key points at the same record as the KeyU it was built
     * from.
     */
    public KeyUP(KeyU basis) {
        super(basis.id(), basis.m_use, basis.getOffset());
    }

    /**
     * A key with an empty id and offset -1 serves as a query for every entry with the given use.
     */
    public KeyUP(ArchiveIf.Use use) {
        super("", use, -1);
    }

    /**
     * Compares by use only, which is enough to group every id that shares a use.
     */
    private static Comparator<Indexed> usePsComparator = (who, with) -> {
        return ((KeyUP) who).m_use.compareTo(((KeyUP) with).m_use);
    };

    @Override
    public final int compareId(Indexed with) {
            int n;
            if ((n = this.m_use.compareTo(((KeyUP) with).m_use)) == 0)
                n = this.id().compareTo(((KeyUP) with).id());
            return n;
    }

    @Override
    protected final Comparator<? super Indexed<CompsArchive.Idxs>> getComparator() {
        return KeyUP.usePsComparator;
    }

    @Override
    protected final Get lookupMode() {
        return KeyId.Get.restrict;
    }

    @Override
    public final CompsArchive.Idxs getPrimaryIdx() {
        return CompsArchive.Idxs.UP;
    }

    @Override
    public final CompsArchive.Idxs getSecondaryIdx() {
        return CompsArchive.Idxs.U;
    }

    @Override
    public final Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyU(id(), this.m_use, getOffset());
    }

    /**
     * Each combo item gets the id for both of its constructor arguments.
     */
    public final ItemListModel<ListItem<String>> loadIdOptions(CompsArchive cs) {
        return new ItemListModel<>(Utils.streamOf(cs.iterate(this)).map(s -> { return new ListItem<>(s.id(), s.id());}));
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.UP;
    }

    @Override
    public final CompsArchive.Idxs getGroupKey() {
        return CompsArchive.Idxs.U;
    }
}
