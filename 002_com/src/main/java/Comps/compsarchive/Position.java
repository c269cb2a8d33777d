/*
 * Describes one positioned item by a code, a length, start and end coordinate pairs, a reference
 * with a section, a quote and a list of detail rows. Forms edit it through the annotated fields.
 * Tables edit it through getValue and setValue, which map fixed column numbers onto the
 * coordinates, the length and the two choices. setValue refuses any section that the chosen
 * reference lists in its exclude set. Externalizing packs both choices into one byte and can still
 * read streams older than version 17.
 */
package Comps.compsarchive;

import Comps.ArchiveIf.Quote;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.ResourceBundle;

public class Position implements TableData, Externalizable {
    static final long serialVersionUID   = 1L;
    static final ResourceBundle res  = ResourceBundle.getBundle("Comps.Res");

    private String m_descr;

    public String m_son;

    @Data(control = Ctrl.TextField, title = "LW")
    public double m_l;

    /**
     * Each reference lists the sections it may not be paired with: start, end and middle exclude
     * none, ac excludes eight, and projection excludes crossBefore, crossAfter, sameNext and
     * samePrevious.
     */
    public enum Reference {
        start(EnumSet.noneOf(Section.class)),
        end(EnumSet.noneOf(Section.class)),
        middle(EnumSet.noneOf(Section.class)),
        ac(EnumSet.of(Section.crossAfter,Section.crossBefore,Section.sameNext,Section.samePrevious,Section.externNext,Section.externPrevious,Section.adNext,Section.adPrevious)),
        projection(EnumSet.of(Section.crossAfter,Section.crossBefore,Section.sameNext,Section.samePrevious));

        private final String descr;
        private final EnumSet<Section> exclude;

        Reference(EnumSet<Section> exclude)
        {
            this.descr = res.getString(name());
            this.exclude = exclude;
        }
        @Override
        public final String toString()
        {return descr;}
    }
    public enum Section {
        same,sameNext,
        sameOpposite,samePrevious,
        externSame,externNext,
        externOpposite,externPrevious,
        adSame,adNext,
        adOpposite,adPrevious,
        crossBefore,crossAfter;
        private final String descr;
        Section()
        {this.descr = res.getString(name());}
        @Override
        public final String toString()
        {
            return descr;}
    }
    public enum S {
        X1,Y1;
        @Override
        public final String toString()
        {return res.getString(name());}
    }
    public enum E {
        X2,Y2;
        @Override
        public final String toString()
        {return res.getString(name());}
    }

    /**
     * Starts as same, which no reference excludes, and changes only through setValue column 3, the
     * copy constructor or readExternal.
     */
    private Section m_sec = Section.same;
    @Data(control = Ctrl.ComboBox, title = "Riferimento", nullable = true, key = "projection")
    private Reference m_ref = Reference.start;
    @Data(control = Ctrl.TextField, enumType = S.class)
    public double[] m_xs;
    @Data(control = Ctrl.TextField, enumType = E.class)
    public double[] m_xe;
    @Data(control = Ctrl.Table, maximum = 600, minimum = 400, span = 1)
    public ArrayList<PosDetails> m_works;

    @Data(control = Ctrl.ComboBoxEx, title = "Riferimento_quota")
    public Quote m_qStart;

    public Position() {
        m_xs = new double[2];
        m_xe = new double[2];
        m_works = new ArrayList<>();
        m_qStart = Quote.QtNull;
    }

    /**
     * With no code set, the previous description is kept.
     */
    public final void updateDescr(CompsArchive ca) {
        if(m_son != null) {
        m_descr = new KeyA(m_son).displayName(ca);
        }
    }

    /**
     * Coordinates go into fresh two-slot arrays and the details into a new list, so the copy does
     * not share those containers with the source.
     */
    public Position(Position other) {
        m_ref = other.m_ref;
        m_sec = other.m_sec;
        m_xs = new double[2];
        m_xe = new double[2];
        System.arraycopy(other.m_xs, 0, m_xs, 0, 2);
        System.arraycopy(other.m_xe, 0, m_xe, 0, 2);
        m_son = other.m_son;
        m_l = other.m_l;
        m_qStart = other.m_qStart;
        m_works = new ArrayList<>();
        Utils.copyInto(other.m_works, m_works);
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // reference in the low 3 bits, section in the bits above
        out.writeByte(m_ref.ordinal() | (m_sec.ordinal() << 3));
        // The quote is stored as its ordinal minus one, and readExternal adds the one back.
        out.writeByte(m_qStart.ordinal() - 1);
        out.writeDouble(m_l);
        out.writeObject(m_xs);
        out.writeObject(m_xe);
        out.writeObject(m_son);
        out.writeObject(m_works);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // For example, ac (3) with crossAfter (13) is written as 3 | 104 = 107; here 107 >> 3
        // gives 13 and 107 & 7 gives 3.
        byte code = in.readByte();
        m_sec = Section.values()[code >> 3];
        m_ref = Reference.values()[code & 0x7];

        // Streams before version 17 hold neither the quote byte nor the length, so the quote
        // becomes QtNull and the length keeps its default.
        if(StorageFactory.readVersion() < 17) {
            m_qStart = Quote.QtNull;
        } else {
            byte qidx = in.readByte();
            m_qStart = Quote.values()[1 + qidx];
            m_l = in.readDouble();
        }
        m_xs = (double[]) in.readObject();
        m_xe = (double[]) in.readObject();
        m_son = (String) in.readObject();
        m_works = (ArrayList<PosDetails>)StorageFactory.readValue(in);

    }

    @Override
    public Object getValue(int column) throws NoSuchMethodException {
        switch(column) {
            case 5:
                return m_xs[0];
            case 7:
                return m_xs[1];
            case 6:
                return m_xe[0];
            case 8:
                return m_xe[1];
            default:
                throw new NoSuchMethodException();
        }
    }
    /**
     * For example, projection with sameNext is refused, while start allows every section.
     */
    private static boolean isSectionAllowed(Reference ref, Section sec)
    {
        return !ref.exclude.contains(sec);
    }
    @Override
    public void setValue(int column, Object value) throws NoSuchMethodException, ValidationException {
        try {
            switch (column) {
                case 5:
                    m_xs[0] = Utils.parseDouble(value.toString());
                    return;
                case 6:
                    m_xe[0] = Utils.parseDouble(value.toString());
                    return;
                case 7:
                    m_xs[1] = Utils.parseDouble(value.toString());
                    return;
                case 8:
                    m_xe[1] = Utils.parseDouble(value.toString());
                    return;
                case 2:
                    m_l = Utils.parseDouble(value.toString());
                    return;
                case 3:
                    final Section sec = (Section) value;
                    // The new section is checked against the current reference, so a refused value
                    // leaves both fields as they were.
                    if(!isSectionAllowed(m_ref, sec)) {
                        throw new ValidationException(res.getString("Rif_inv"));
                    }
                    m_sec = sec;
                    return;
                case 4:
                    final Reference ref = (Reference) value;
                    // The new reference is checked against the current section, so switching to ac
                    // while the section is externNext is refused until the section changes.
                    if(!isSectionAllowed(ref, m_sec)) {
                        throw new ValidationException(res.getString("Rif_inv"));
                    }
                    m_ref = ref;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
        catch (ParseException e) {
            throw new ValidationException(e.getMessage());
        }
    }
}
