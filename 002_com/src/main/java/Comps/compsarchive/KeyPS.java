/*
 * Pairs an id with a label in the PS index and groups it under SP. getLinked builds the mirror
 * KeySP with label and id swapped, so a pair can be reached from either side. Keys sort by id and
 * then by label, and list filtering matches on the label, not the id. findLabel iterates the
 * archive from this key and returns the first label it finds.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;
import com.mirivia.utils.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.stream.Stream;

public class KeyPS extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> implements ListFilter {
    
    static final long serialVersionUID = 1L;
    public String label;
    
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output); 
        output.writeObject(label);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input); 
        label = (String) input.readObject();
    }

    public KeyPS() {
    }
    
    public KeyPS(String id, String label) {
        setId(id);
        this.label = label;
    }

    public KeyPS(String id) {
        this(id, "");
    }
    
    @Override
    public int compareId(Indexed other) {
        KeyPS oth = (KeyPS) other; int idx;
        // When the base ids are equal, the label breaks the tie.
        if ((idx = super.compareId(other)) == 0)
            idx = label.compareTo(oth.label);
        return idx;
    }

    @Override
    public final boolean accept(List<String> keySet, boolean part) {
        // The filter tests the label, unlike the section and price keys, which test the id.
        return keySet.contains(label);
    }

    @Override
    public final String getTitle() {
        return id();
    }
    
    public CompsArchive.Idxs spIndex() {
        return CompsArchive.Idxs.SP;
    }

    @Override
    public Indexed<CompsArchive.Idxs> getLinked() {
        // The label goes first and the id second, the reverse of this key's own fields.
        return new KeySP(label, id());
    }
    
    public CompsArchive.Idxs psIndex() {
        return CompsArchive.Idxs.PS;
    }
    
    public final String findLabel (CompsArchive archive) {
        Stream<KeyPS> stream = Utils.streamOf(archive.iterate(this));
        // Only the first record the archive yields is used; when none is found, the result is
        // null.
        return stream.map((kps) -> kps.label).findFirst().orElse(null);
    }

    @Override
    public CompsArchive.Idxs getIndexKind() {
        return psIndex();
    }
    
    @Override
    public CompsArchive.Idxs getGroupKey() {
        return spIndex();
    }

    @Override
    public int compareTo(Indexed o) {
        return compareId((Indexed) o);
    }

}
