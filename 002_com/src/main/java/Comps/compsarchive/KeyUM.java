/*
 * Defines a key for the UM index over KeyM records, sorted by use, then id, then profile. Its
 * linked key is the plain KeyM built from the same fields. loadDistinctIds lists each id reached
 * by iterating the archive with this key once, as combo items. lookupMode always requests a
 * restricted lookup.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.Utils;

import java.util.Comparator;

public class KeyUM extends KeyM {

    static final long serialVersionUID = 1L;

    public KeyUM() {
    }

    /**
     * The parameters are reordered for the KeyM constructor, which takes the address first and the
     * use third.
     */
    public KeyUM(ArchiveIf.Use use, String address, String profile, byte orient, Angle angle) {
        super(address, profile, use, orient, angle);
    }

    /**
     * Creates a query key that holds only a use. The address and profile are empty strings, the
     * position is 0 and the angle is angle90_H.
     */
    public KeyUM(ArchiveIf.Use use) {
        super("", "", use, (byte) 0, Angle.angle90_H);
    }

    /**
     * Compares by use only, so a scan through this comparator covers all entries with the same
     * use.
     */
    private static Comparator<Indexed> useComparator = (who, with) -> {
        return ((KeyUM) who).m_use.compareTo(((KeyUM) with).m_use);
    };

    /**
     * Compares use first, then id, then profile. Two records with the same use and id but
     * different profiles count as different keys.
     */
    @Override
    public final int compareId(Indexed with) {
        int n;
        if ((n = this.m_use.compareTo(((KeyUM) with).m_use)) == 0)
            n = this.id().compareTo(((KeyUM) with).id());
        if (n == 0)
            n = m_profilo.compareTo(((KeyUM) with).m_profilo);
        return n;
    }

    @Override
    protected final Comparator<? super Indexed<CompsArchive.Idxs>> getComparator() {
        return KeyUM.useComparator;
    }

    @Override
    public final CompsArchive.Idxs getIndex() {
        return CompsArchive.Idxs.UM;
    }

    @Override
    protected final Get lookupMode() {
        return Get.restrict;
    }

    @Override
    public final CompsArchive.Idxs getSecondaryIndex() {
        return CompsArchive.Idxs.Multiple;
    }

    @Override
    public final Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyM(id(), m_profilo, m_use, m_pos, m_angle);
    }
 
    public final ItemListModel<ListItem<String>> loadDistinctIds(CompsArchive cs) {
        // The same id can appear under several profiles, so distinct() removes repeated ListItems
        // using their equals method.
        return new ItemListModel<>(Utils.streamOf(cs.iterate(this)).map(um -> { return new ListItem<>(um.id());}).distinct());
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.UM;
    }
 
    @Override
    public final CompsArchive.Idxs getGroupKey() {
        return CompsArchive.Idxs.Multiple;
    }
}
