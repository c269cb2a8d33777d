/*
 * Key for Multiple index records that combine an id with a profile name, an ArchiveIf.Use value, a
 * position byte and an angle. The extra fields are serialized after the inherited ones, with enums
 * as one-byte ordinals. compareId orders by id, then profile, then use, and leaves position and
 * angle out of the ordering. getLinked builds the KeyUM counterpart for the UM group from the same
 * five values.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;
import com.mirivia.swingEx.combo.ListItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class KeyM extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> {
    static final long serialVersionUID = 1L;
    public enum Angle {
        angle90_H("90 H","angle0.gif"),
        angle90_L("90 L","angle1.gif"),
        angle45("45","angle2.gif"),
        angle90_A("90 A",null);
        private final String descr;
        public final Icon icon;
        private Angle(String s,String ico) {
            descr = s;
            // Constants without an icon file get a null icon; the others load an image from
            // /Comps/img on the classpath when the enum is initialized.
            icon = (ico == null) ? null : new ImageIcon(KeyM.class.getResource("/Comps/img/" + ico ));
        }

        @Override
        public final String toString() {
            return descr;
        }


    }
    public static Stream<ListItem<Angle>> streamAngles(boolean vert) {
        // Offers the first three angles when vert is true and the first two otherwise, so
        // angle90_A is never listed; each item has blank text fields and carries the constant's
        // icon.
        return IntStream.range(0, (vert ? 3:2))
            .mapToObj((i) -> {
                return new ListItem<>(
                    Angle.values()[i],"","",Angle.values()[i].icon
                );
            });
    }
    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(m_profilo);
        // Reordering the ArchiveIf.Use or Angle constants changes how readExternal decodes stored
        // ordinals.
        oo.writeByte(m_use.ordinal());
        oo.writeByte(m_pos);
        oo.writeByte(m_angle.ordinal());
    }

    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        super.readExternal(oi);
        m_profilo = (String) oi.readObject();
        m_use = ArchiveIf.Use.values()[oi.readByte()];
        m_pos = oi.readByte();
        m_angle = Angle.values()[oi.readByte()];
    }
    public String m_profilo;
    public ArchiveIf.Use m_use ;
    public byte m_pos;
    public Angle m_angle = Angle.angle90_H;
    public KeyM() {}
    public KeyM(String key,String prof,ArchiveIf.Use use,byte pos,Angle angle) {
        setId(key);
        m_profilo = prof;
        m_use = use;
        m_pos = pos;
        m_angle = angle;
    }
    public KeyM(String key) {
        this(key,"",ArchiveIf.Use.Empty,(byte)0,Angle.angle90_H);
    }
    @Override
    public int compareTo(Indexed other) {
        return compareId((Indexed)other);
    }
    @Override
    public int compareId(Indexed other) {
        KeyM o = (KeyM) other;
        int r ;
        if((r = super.compareId(other)) == 0) {
            r = m_profilo.compareTo(o.m_profilo);
        }
        if(r == 0) {
            // Use values compare in enum declaration order, so records with equal id and profile
            // are ordered by their m_use ordinals.
            r = m_use.compareTo(o.m_use);
        }
        return r;
    }
    public CompsArchive.Idxs getSecondaryIndex() {
        return CompsArchive.Idxs.UM;
    }
    @Override
    public Indexed<CompsArchive.Idxs> getLinked() {
        return new KeyUM(m_use,id(),m_profilo,m_pos,m_angle);
    }
    public CompsArchive.Idxs getIndex() {
        return CompsArchive.Idxs.Multiple;
    }
    @Override
    public CompsArchive.Idxs getIndexKind() {
        return getIndex();
    }
    @Override
    public CompsArchive.Idxs getGroupKey() {
        return getSecondaryIndex();
    }
}
