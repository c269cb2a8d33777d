/*
 * Defines a key for work (lavorazione) records. For each key, buildRecord fills a fresh
 * RecordWorks from the archive through update. The stream methods iterate the archive with this
 * key, build each entry's record, and filter on its group, macro and use fields. streamByGroup
 * returns string items that carry the matching macro description. streamFiltered returns the
 * entries' own combo items.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.utils.Couple;
import com.mirivia.utils.Utils;

import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyW extends KeyIconEx {

    static final long serialVersionUID = 1L;

    public KeyW() {
    }

    public KeyW(String id) {
        setId(id);
    }

    /**
     * Every work key shows the same document-type icon, whatever the component or height.
     */
    @Override
    final Icon createIcon(JComponent cmb, int height) {
        return ArchiveIf.DocType.Lavorazioni.getIconImage();
    }

    /**
     * A new record is built on every call, so each filter pass reads the archive once for each
     * entry.
     */
    private RecordWorks buildRecord(CompsArchive cs) {
        RecordWorks r = new RecordWorks();
        update(cs, r);
        return r;
    }

    public final int getGroup(CompsArchive cs) {
        return buildRecord(cs).m_group;
    }

    /**
     * A negative group returns an empty stream without reading the archive. For each kept entry,
     * the macro code is looked up in the M index, and an empty description is used when nothing is
     * found.
     */
    public final Stream<ListItem<String>> streamByGroup(CompsArchive cs, int group) {
        if (group < 0)
            return Stream.empty();
        else
            return Utils.streamOf(cs.iterate(this)).map(w -> { return new Couple(w, ((KeyW) w).buildRecord(cs));})
                .filter(p -> { 
                    return group == ((RecordWorks) p.getSecond()).m_group; 
                }).map(p -> {
                    KeyR m = (KeyR) cs.find(CompsArchive.Idxs.M, new KeyR(((RecordWorks) p.getSecond()).m_macro));
                    return new ListItem<String>(((KeyW) p.getFirst()).id(), ((KeyW) p.getFirst()).id(), m != null ? m.m_descr : "");
                });
    }
    
    /**
     * A negative group, macro or use places no limit on that field. Example: group=2, macro=-1,
     * use=-1 keeps every record in group 2, whatever its macro or use.
     */
    public final Stream<ListItem<KeyIconEx>> streamFiltered(CompsArchive cs, JComponent cmb, int group, int macro, int use) {
        return Utils.streamOf(cs.iterate(this)).map(w -> { return new Couple(w, ((KeyW) w).buildRecord(cs));})
                .filter(p -> {
                    return !(group >= 0 && group != ((RecordWorks) p.getSecond()).m_group ||
                             use >= 0 && use != ((RecordWorks) p.getSecond()).m_use ||
                             macro >= 0 && macro != ((RecordWorks) p.getSecond()).m_macro);
                }).map(p -> {
                    return ((KeyW) p.getFirst()).toKeyComboItem(cs, cmb);
                });
    }


    @Override
    protected final CompsArchive.Sets recordType() {
        return CompsArchive.Sets.worksSet;
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.W;
    }
}
