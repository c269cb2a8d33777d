/*
 * Defines a key for the SP index of the component archive, built on the PS key with its
 * identifying values swapped at construction. Entries are ordered by label first and then by id.
 * lookupMode always requests a restricted lookup. streamOptions turns the entries reached by
 * iterating the archive with this key into combo items, each shown through a KeyP, and puts the
 * archive's default combo entries ahead of them.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.Utils;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.stream.Stream;

import javax.swing.JComponent;

public class KeySP extends KeyPS {

    static final long serialVersionUID = 1L;

    public KeySP() {
    }

    public KeySP(String id, String address) {
        // The arguments are passed to the PS constructor in reverse order, so this key's id and
        // address take each other's places in the parent.
        super(address, id);
    }

    public KeySP(String address) {
        super("", address);
    }

    /**
     * This comparator looks at the label alone, so two entries with the same label compare equal
     * here even when their ids differ.
     */
    private static Comparator<Indexed> sortComparator = new Comparator() {
        @Override
        public final int compare(Object who, Object with) {
        return ((KeySP) who).label.compareTo(((KeySP) with).label);
        }
    };

    /**
     * Sorts by label and breaks ties by id, for example ("B","1") sorts before ("B","2") and after
     * ("A","9").
     */
    @Override
    public final int compareId(Indexed with) {
        int n;
        if ((n = label.compareTo(((KeySP) with).label)) == 0)
            n = id().compareTo(((KeySP) with).id());
        return n;
    }

    @Override
    protected final Comparator<? super Indexed<CompsArchive.Idxs>> getComparator() {
        return sortComparator;
    }

    @Override
    protected final Get lookupMode() {
        return KeyId.Get.restrict;
    }

    @Override
    public final CompsArchive.Idxs spIndex() {
        return CompsArchive.Idxs.PS;
    }

    /**
     * Builds the matching PS key from this key's id and label.
     */
    @Override
    public final Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyPS(id(), this.label);
    }

    @Override
    public final CompsArchive.Idxs psIndex() {
        return CompsArchive.Idxs.SP;
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.SP;
    }

    @Override
    public final CompsArchive.Idxs getGroupKey() {
        return CompsArchive.Idxs.PS;
    }

    /**
     * When the label is null or empty, only the default entries are returned and parent is never
     * used. Otherwise parent must be non-null, because its font height sets the row height of
     * every combo item. When use is anything other than Empty, an entry is kept only if a KeyU for
     * its id and that use exists in the archive.
     */
    public final Stream<ListItem<String>> streamOptions(CompsArchive cs, EnumSet<CompsArchive.Defaults> defaults, ArchiveIf.Use use, JComponent parent) {
        if (label == null || label.isEmpty()) {
            return CompsArchive.defaultCombos(defaults);
        } else {
            int font_height = parent.getFontMetrics(parent.getFont()).getHeight();
            return Stream.concat(CompsArchive.defaultCombos(defaults), Utils.streamOf(cs.iterate(this)).filter(s -> {
                if (use != ArchiveIf.Use.Empty)
                    return new KeyU(s.id(), use).isIn(cs);
                else 
                    return true;
            }).map(s -> { return new KeyP(s.id()).toComboItem(cs, parent, font_height);}));
        }
    }
}
