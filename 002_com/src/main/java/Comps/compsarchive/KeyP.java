/*
 * Holds one section record: its shape, line, sash, thermal-break, tubular, track, glazing-space,
 * position and flag attributes, which the @Data annotations expose for editing in a data panel.
 * writeExternal writes these values in a fixed order after the base record. readExternal reads
 * them back in that same order and rebuilds the older layouts, chosen by
 * StorageFactory.readVersion(). Filtering matches the exact id, the text key is the id prefixed
 * with "S$", and the icon comes from IconLoader by id. The record belongs to sectionsSet and the
 * Sections index.
 */
package Comps.compsarchive;

import Comps.ArchiveIf;

import com.beldenex.db.Indexed;
import com.beldenex.db.TextKeyed;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;

public class KeyP extends KeyIconEx implements ListFilter, TextKeyed {

    static final long serialVersionUID = 1L;
    /**
     * Material.toString uses this bundle to turn each constant name into a localized label.
     */
    static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

    public static enum Material {

        normal, wood, others;

        @Override
        public final String toString() {
            return res.getString(this.name());
        }
    }

    public static enum Composite {

        No, Sep, Un
    }

    /**
     * Position bits are edited as a check list; each set bit is one selected position.
     */
    @Data(title = "Posizione", control = DataPanel.Ctrl.CheckList,
            toggles = {Data.Toggle.horz, Data.Toggle.toogle}, span = 1)
    public BitSet m_pos = new BitSet();
    @Data(title = "Sagoma", control = DataPanel.Ctrl.ComboBoxEx, span = 1)
    public ArchiveIf.Shape m_shape;
    @Data(title = "Tubolarit_", control = DataPanel.Ctrl.ComboBoxEx, span = 1)
    public ArchiveIf.Tubol m_tubol;
    @Data(title = "Linea", control = DataPanel.Ctrl.ComboBoxEx, span = 1)
    public ArchiveIf.Style m_style;
    @Data(title = "TipoAnta", control = DataPanel.Ctrl.ComboBoxEx, span = 1)
    public ArchiveIf.Sof m_sashOnFrame;
    @Data(title = "Taglio_termico", control = DataPanel.Ctrl.ComboBoxEx, span = 1)
    public ArchiveIf.Way m_way;
    @Data(title = "Binari", control = DataPanel.Ctrl.ComboBoxEx, span = 1)
    public byte m_tracks;
    @Data(title = "Spazio_Vetratura", control = DataPanel.Ctrl.TextField, span = 1)
    public double m_tickness;
    public BitSet flagSet = new BitSet();
    @Data(title = "Attiva_calcolo", control = DataPanel.Ctrl.ComboBoxEx,
            nullable = true, key = "No", span = 1)
    public Composite m_accoppiato;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // Enums are stored as their ordinal in one byte, so reordering enum constants changes the
        // meaning of stored archives; this write order must match readExternal exactly.
        output.writeByte((byte) m_shape.ordinal());
        output.writeObject(flagSet);

        output.writeByte(m_tracks);
        output.writeByte((byte) m_style.ordinal());
        output.writeByte((byte) m_sashOnFrame.ordinal());
        output.writeByte((byte) m_way.ordinal());
        output.writeByte((byte) m_tubol.ordinal());
        output.writeObject(m_pos);
        // A null m_accoppiato is stored as No, so after a read the field is never null.
        output.writeByte((byte) (m_accoppiato == null ? Composite.No : m_accoppiato).ordinal());
        output.writeDouble(m_tickness);
    }

    @SuppressWarnings({"CastToConcreteClass", "PrimitiveArrayArgumentToVariableArgMethod"})
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);

        // Each ordinal byte indexes values() directly; a byte outside the enum's range makes the
        // read fail with ArrayIndexOutOfBoundsException.
        m_shape = ArchiveIf.Shape.values()[input.readByte()];
        // archives before version 41 stored the bit sets as plain numbers
        if (StorageFactory.readVersion() < 41) {    flagSet = BitSet.valueOf(new long[] {input.readShort()});  }
        else                        flagSet = (BitSet) input.readObject();
        
        m_tracks = input.readByte();
        m_style = ArchiveIf.Style.values()[input.readByte()];
        m_sashOnFrame = ArchiveIf.Sof.values()[input.readByte()];
        m_way = ArchiveIf.Way.values()[input.readByte()];
        m_tubol = ArchiveIf.Tubol.values()[input.readByte()];
        if (StorageFactory.readVersion() < 41) {
            // Before version 21 the position was one byte: bit 0 is cleared and, if bit 1 is set,
            // one is subtracted, which moves bit 1 down to bit 0. For example 0x07 becomes 6 and
            // then 5 (bits 0 and 2), while 0x04 stays 4. Versions 21 to 40 store a short instead.
            short b; if (StorageFactory.readVersion() < 21) { if (((b = (short) (input.readByte() & 0xfe)) & 2) != 0) b--;
            } else b = input.readShort();
            m_pos = BitSet.valueOf(new long[] {b});
        } else      m_pos = (BitSet) input.readObject();
        
        m_accoppiato = Composite.values()[input.readByte()];
        m_tickness = input.readDouble();
    }

    public KeyP() {}

    /**
     * Creates a key for the given id, with the offset set to -1.
     */
    public KeyP(String id) {
        this(id, -1);
    }

    private KeyP(String id, int offset) {
        setId(id);
        setOffset(-1);
    }

    @Override
    public final String getRawId() {
        return ArchiveIf.suffix(id());
    }
    
    /**
     * Orders keys only by the prefix part of their ids, so keys that share a prefix compare as
     * equal; both arguments must be KeyP, or the cast fails.
     */
    public static Comparator<Indexed> idComparator = (Indexed o1, Indexed o2) -> {
        KeyP i1 = (KeyP) o1, i2 = (KeyP) o2;
        return ArchiveIf.prefix(i1.id()).compareTo(ArchiveIf.prefix(i2.id()));   };

    @Override
    public final boolean accept(List<String> keySet, boolean part) {
        // Matches on exact id membership; the part flag is not consulted.
        return keySet.contains(id());
    }

    @Override
    public final String getTitle() {
        return id();
    }

    @Override
    final Icon createIcon(JComponent comp, int minWidth) {
        return IconLoader.loadIcon(comp, id(), minWidth);
    }

    @Override
    public final String getTextKey() {
        // The "S$" prefix keeps section text keys apart from the "P$" and "Z$" keys of the other
        // record kinds.
        return "S$" + id();
    }

    @Override
    protected final CompsArchive.Sets recordType() {
        return CompsArchive.Sets.sectionsSet;
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.Sections;
    }
}
