/*
 * Defines an archive key that pairs an id with an ArchiveIf.Use value. It externalizes the use as
 * one extra byte after the parent's data. lookupMode picks how broad a search is from the id and
 * the use. KeyU and KeyUP link to each other: each one's getLinked builds the other with the same
 * id, use and offset. getIndexKind and getGroupKey hand off to the primary and secondary index
 * getters, so a subclass that overrides those getters changes both results.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyEx;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class KeyU extends KeyEx<CompsArchive.Idxs, CompsArchive.Sets> implements ListFilter {

    static final long serialVersionUID = 1L;
    /**
     * Empty means no use is specified. It affects lookupMode and is the default for the short
     * constructors.
     */
    public ArchiveIf.Use m_use = ArchiveIf.Use.Empty;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The ordinal is stored as one byte, and readExternal reads it back by position in
        // values(), so reordering the Use constants would change what stored keys mean.
        out.writeByte((byte) m_use.ordinal());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_use = ArchiveIf.Use.values()[in.readByte()];
    }

    public KeyU() {
    }

    /**
     * An offset of -1 is what the shorter constructors pass.
     */
    public KeyU(String address, ArchiveIf.Use use, int offset) {
        setId(address);
        m_use = use;
        setOffset(offset);
    }

    public KeyU(String address, ArchiveIf.Use use) {
        this(address, use, -1);
    }

    public KeyU(String address) {
        this(address, ArchiveIf.Use.Empty, -1);
    }

    /**
     * The use value breaks ties after the parent's id comparison, so one id can appear once for
     * each use.
     */
    @Override
    public int compareId(Indexed with) {
        int n;
        if ((n = super.compareId(with)) == 0)
            n = m_use.compareTo(((KeyU) with).m_use);
        return n;
    }

    /**
     * An empty or null id searches everything, an id with Empty use searches a restricted range,
     * and an id with a specific use asks for a single record.
     */
    @Override
    protected Get lookupMode() {
        if (id() == null || id().isEmpty()) {
            return Get.all;
        } else {
            if (m_use.equals(ArchiveIf.Use.Empty))
                return Get.restrict;
            else
                return Get.one;
        }
    }

    public CompsArchive.Idxs getPrimaryIdx() {
        return CompsArchive.Idxs.Use;
    }
    
    /**
     * Only checks whether this key's id is in the list. The positive flag is not used.
     */
    @Override
    public final boolean accept(List<String> listIds, boolean positive) {
        return listIds.contains(id());
    }
    
    public CompsArchive.Idxs getSecondaryIdx() {
        return CompsArchive.Idxs.UP;
    }

    @Override
    public Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyUP(this);
    }

    /**
     * Always throws, so callers must not ask this key for a title.
     */
    @Override
    public final String getTitle() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final CompsArchive.Sets recordType() {
        return CompsArchive.Sets.useSet;
    }

    @Override
    public CompsArchive.Idxs getIndexKind() {
        return getPrimaryIdx();
    }
    @Override
    public CompsArchive.Idxs getGroupKey() {
        return getSecondaryIdx();
    }

}
