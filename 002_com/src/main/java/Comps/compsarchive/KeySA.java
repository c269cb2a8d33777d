/*
 * Cross key between a series and an accessory: it mirrors KeyAS, uses SA as its primary index and
 * AS as its secondary one, and getLinked rebuilds the KeyAS from the same id, series and offset.
 * Keys sort by series and then by id, while the comparator handed to the base class looks at
 * series only, alongside the restrict lookup mode. buildAuxCombo walks the archive from this key,
 * resolves each id to its KeyA record and keeps only auxiliary accessories as combo items.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.Utils;

import java.util.Comparator;

import javax.swing.JComponent;

public class KeySA extends KeyAS {

    static final long serialVersionUID = 1L;

    public KeySA() {
    }

    public KeySA(String denom) {
        super("", denom);
    }

    public KeySA(KeyAS as) {
        // Copies the id, series and offset of an existing KeyAS, so the two keys describe the same
        // pair.
        super(as.id(), as.series, as.getOffset());
    }

    @Override
    public final int compareId(Indexed other) {
        final KeySA oth = (KeySA) other;
        int idx;
        // The series is compared first, so every key of one series sorts together and is ordered
        // by id within it.
        if ((idx = series.compareTo(oth.series)) == 0) {
            idx = id().compareTo(oth.id());
        }
        return idx;
    }

    /**
     * Only the series is compared, so all keys of one series are equal under this comparator.
     */
    private static Comparator<Indexed> seriesComparator = new Comparator<Indexed>() {
        public int compare(Indexed o1, Indexed o2) {
            KeyAS l = (KeyAS) o1, r = (KeyAS) o2;
            return l.series.compareTo(r.series);
        }
    };

    @Override
    protected final Comparator<? super Indexed<CompsArchive.Idxs>> getComparator() {
        return seriesComparator;
    }

    @Override
    protected final KeyId.Get lookupMode() {
        return KeyId.Get.restrict;
    }

    @Override
    public final CompsArchive.Idxs getIndex() {
        return CompsArchive.Idxs.SA;
    }

    @Override
    public final CompsArchive.Idxs getSecondaryIndex() {
        return CompsArchive.Idxs.AS;
    }

    @Override
    public final Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyAS(id(), series, getOffset());
    }

    public final ItemListModel<ListItem<String>> buildAuxCombo(final CompsArchive archive, JComponent comp) {
        // The line height of the component's font is passed to each item as its preferred height.
        final int prefH = comp.getFontMetrics(comp.getFont()).getHeight();
        return new ItemListModel<>(Utils.streamOf(archive.iterate(this))
                .map((sa) -> (KeyA) new KeyA(sa.id()).findIdentical(archive))
                .filter((a) -> a != null && a.m_type == KeyA.AccType.Ausiliare)
                .map((a) -> a.toComboItem(archive, comp, prefH)));
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.SA;
    }

    @Override
    public final CompsArchive.Idxs getGroupKey() {
        return CompsArchive.Idxs.AS;
    }

    @Override
    public int compareTo(Indexed o) {
        return compareId((Indexed) o);
    }
}
