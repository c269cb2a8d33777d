/*
 * Defines a key that indexes accounts by their KeyA.AccType and then by id, and links back to the
 * plain KeyA with the same fields. accountComparator compares by type and then by the id's prefix,
 * so it can find an account belonging to a system. loadOptions gathers the accounts of this key's
 * type. When no type is set it gathers both Automatico and Ausiliare accounts. It then narrows the
 * result using series filters checked through KeyAS membership and returns the accounts as combo
 * items.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class KeyT extends KeyA {

    static final long serialVersionUID = 1L;

    public KeyT() {
    }

    /**
     * Sets the type after the parent constructor, which only receives the address.
     */
    public KeyT(KeyA.AccType type, String address) {
        super(address);
        m_type = type;
    }

    public KeyT(KeyA.AccType type) {
        super("");
        m_type = type;
    }

    /**
     * Copies id, type, appl, um, tickness and offset from an existing account so that it can be
     * looked up through the type index.
     */
    public KeyT(KeyA a) {
        super(a.id(), a.m_type, a.m_appl, a.m_um, a.m_tickness, a.getOffset());
    }

    /**
     * Compares by type only, so all accounts of one type compare equal under this comparator.
     */
    private static Comparator<Indexed> typeComparator = (who, with) -> {
        return ((KeyT) who).m_type.compareTo(((KeyT) with).m_type);
    };

    /**
     * Orders by type and then by full id.
     */
    @Override
    public final int compareId(Indexed<CompsArchive.Idxs> with) {
        int n;
        if ((n = m_type.compareTo(((KeyT) with).m_type)) == 0)
            n = id().compareTo(((KeyT) with).id());
        return n;
    }

    @Override
    protected final Comparator<? super Indexed<CompsArchive.Idxs>> getComparator() {
        return typeComparator;
    }

    @Override
    public final CompsArchive.Idxs getAccsIndex() {
        return CompsArchive.Idxs.Type;
    }

    @Override
    public final CompsArchive.Idxs getTypeIndex() {
        return CompsArchive.Idxs.Accs;
    }

    @Override
    public final Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyA(id(), m_type, m_appl, m_um, m_tickness, getOffset());
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.Type;
    }

    @Override
    public final CompsArchive.Idxs getGroupKey() {
        return CompsArchive.Idxs.Accs;
    }
    /**
     * Like compareId, but the second key is ArchiveIf.prefix of the id rather than the whole id. A
     * search with this comparator therefore matches any account of the same type whose id has the
     * same prefix.
     */
    public static Comparator<Indexed> accountComparator = (who, with) -> {
        int n;
        if ((n = ((KeyT) who).m_type.compareTo(((KeyT) with).m_type)) == 0)
            n = ArchiveIf.prefix(((KeyT) who).id()).compareTo(ArchiveIf.prefix(((KeyT) with).id()));
        return n;
    };
    
    /**
     * When m_type is null, this method changes the key's own state: it runs one findAll with
     * Automatico and then another with Ausiliare, and m_type is left set to Ausiliare afterwards.
     * A second call on the same key then loads only auxiliary accounts.
     */
    public final ItemListModel<ListItem<String>> loadOptions(CompsArchive cs, List<KeyAS> filters, String our) {
        List<KeyT> lt;
        if (m_type == null) {
            // no type given: collect both automatic and auxiliary accounts
            m_type = KeyA.AccType.Automatico;
            lt = cs.findAll(this);
            m_type = KeyA.AccType.Ausiliare;
            lt.addAll(cs.findAll(this));
        } else {
            lt = cs.findAll(this);
        }
        if (filters == null || filters.isEmpty())
            return new ItemListModel<>(lt.stream().map(t -> t.toComboItem(cs, null, -1)));
        else  {
            // When our is given, that id is left out. Any other account is kept only if it belongs
            // to the series of every filter, because rejecting on any missing series is the same
            // as requiring all of them.
            if (our != null) {
                return new ItemListModel<>(lt.stream().filter(t -> {
                    if (t.id().equals(our))
                        return false;
                    return !filters.stream().anyMatch(a -> { return !new KeyAS(t.id(), a.series).isIn(cs);});
                }).collect(Collectors.toList()).stream().map(t -> { return t.toComboItem(cs, null, -1);}));
            } else {
                // When our is null, an account is kept if it belongs to the series of any filter.
                // Results come in filter order. Example: lt=[A,B], with B in the first series and
                // A only in the second, gives [B,A]. Removing each match from lt stops it from
                // being added twice.
                List<KeyT> r = new ArrayList<>();
                for (KeyAS a : filters)
                    for (int i = 0; i < lt.size(); i++) {
                        KeyT _t = lt.get(i);
                        if (new KeyAS(_t.id(), a.series).isIn(cs)) {
                            r.add(_t);
                            // Decrementing i makes the next pass check the element that has moved
                            // into the removed slot.
                            lt.remove(i--);
                        }
                    }
                return new ItemListModel<>(r.stream().map(t -> { return t.toComboItem(cs, null, -1);}));
            }
        }
    }
}
