/*
 * Stores numbered description entries (an int index and a text) that feed combo boxes. buildCombo
 * streams every entry of one archive index, turns each into a list item and sorts them. It can put
 * a "----" item with value -1 at the front, and wraps the result in AddableCombo. When a user
 * types a text that no entry has yet, that model adds a new archive entry with the next free
 * index.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.stream.Stream;

public class KeyR implements Indexed<CompsArchive.Idxs>, Externalizable {
    
    static final long serialVersionUID = 1L;
    public int m_idx;
    public String m_descr;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(m_descr);
        // The write order, text then index, must match readExternal.
        output.writeInt(m_idx);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        m_descr = (String) input.readObject();
        m_idx = input.readInt();
    }

    public KeyR() {
    }

    public KeyR(int idx, String descr) {
        m_idx = idx;
        m_descr = descr;
    }

    public KeyR(int idx) {
        this(idx, null);
    }
    
    public static ItemListModel<ListItem<Integer>> buildCombo(CompsArchive archive, boolean bd, CompsArchive.Idxs idx) {
        Stream<ListItem<Integer>> stream = 
                Utils.streamOf(archive.entriesOf(idx)).map((r) -> new ListItem<>(((KeyR) r).m_idx, ((KeyR) r).m_descr)).sorted();
        // The optional blank choice is placed before all real entries and uses -1, which the
        // new-index rule below can never produce.
        if (bd) stream = Stream.concat(Stream.of(new ListItem<>(-1, "----")), stream);
        return new AddableCombo(archive, idx, stream);
    }
    
    static final class AddableCombo extends ItemListModel<ListItem<Integer>> {

        private final CompsArchive archive;
        private final CompsArchive.Idxs idx;

        public AddableCombo(CompsArchive archive, CompsArchive.Idxs idx, Stream<ListItem<Integer>> stream) {
            super(stream);
            this.archive = archive;
            this.idx = idx;
        }
        
        // adds a new record with the next free index, or returns null if the text already exists
        @Override
        public final ListItem<Integer> lookup(String key) {
            // The new index is one above the highest index found, e.g. entries 0, 3 and 5 give 6;
            // an empty index starts at 0. The scan stops at the first entry whose text equals the
            // key.
            int max = -1; KeyR r;
            for (Iterator<KeyR> iterator = archive.entriesOf(idx); iterator.hasNext();)
                if ((r = iterator.next()).m_descr.equals(key)) return null;
                else if (r.m_idx > max) max = r.m_idx;
            archive.add(idx, (r = new KeyR(max + 1, key)));
            // The item is also appended to this model, so the combo shows the new entry without
            // being rebuilt.
            ListItem<Integer> item = new ListItem<>(r.m_idx, r.m_descr); addElement(item);
            return item;
        }
    }

    @Override
    public int compareTo(Indexed t) {
        // Entries are ordered by their numeric index alone; the description plays no part.
        Indexed other = (Indexed) t; return m_idx - ((KeyR) other).m_idx;
    }
}
