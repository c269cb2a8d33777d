/*
 * Holds one price record for an id plus a suffix: ten price slots and a bar length. The fields are
 * written after the base key and read back with the layout chosen by the archive version. Keys
 * sort by the base id first and then by suffix. The text key joins the id and suffix after "P$",
 * and the record is stored under the PF index.
 */
package Comps.compsarchive;

import com.beldenex.db.Indexed;
import com.beldenex.db.KeyId;
import com.beldenex.db.TextKeyed;
import com.mirivia.storage.StorageFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class KeyPF extends KeyId<CompsArchive.Idxs, CompsArchive.Sets> implements ListFilter, TextKeyed {

    static final long serialVersionUID = 1L;
    private static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
    
    public String suffix;
    /**
     * There are always ten price slots; the constructors either fill all ten with one price or
     * copy ten values in.
     */
    public double m_price[] = new double[10];
    public double m_barLen;

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(suffix);
        output.writeObject(m_price);
        output.writeDouble(m_barLen);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        suffix = (String) input.readObject();
        // Below version 3 a single price was stored and is copied into every slot.
        if (StorageFactory.readVersion() < 3) {
            double prc = input.readDouble();
            Arrays.fill(m_price, prc);
            
        } else if (StorageFactory.readVersion() < 30) {
            // Versions 3 to 29 copy the stored array into the existing ten-slot array; slots
            // beyond its length keep their current values, which are zero after the no-arg
            // constructor.
            double p[] = (double[]) input.readObject();
            System.arraycopy(p, 0, m_price, 0, p.length);
        } else 
            m_price =  (double[]) input.readObject();
        m_barLen = input.readDouble();
    }

    public KeyPF() {
    }

    public KeyPF(String id, String suffix, double price, double barLen) {
        setId(id);
        this.suffix = suffix;
        Arrays.fill(m_price, price);
        this.m_barLen = barLen;
    }
    
    public KeyPF(String id, String suffix, double[] price, double barLen) {
        setId(id);
        this.suffix = suffix;
        // Exactly ten values are copied, so a shorter price array makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(price, 0, this.m_price, 0, 10);
        this.m_barLen = barLen;
    }

    public KeyPF(String denom, String suffix) {
        this(denom, suffix, 0., 0.);
    }
    
    public KeyPF(String denom) {
        this(denom, "", 0., 0.);
    }

    @Override
    public final int compareId(Indexed other) {
        KeyPF otherKey = (KeyPF) other; int idx;
        // Keys with an equal base id are ordered by suffix, e.g. ("A", "x") sorts before ("A",
        // "y").
        if ((idx = super.compareId(other)) == 0)
            idx = suffix.compareTo(otherKey.suffix);
        return idx;
    }

    @Override
    public final boolean accept(List<String> keySet, boolean part) {
        return keySet.contains(id());
    }

    @Override
    public final String getTitle() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final String getTextKey() {
        // The id and suffix are joined with no separator, e.g. id "A1" and suffix "x" give
        // "P$A1x".
        return "P$" + id() + suffix;
    }

    @Override
    public final CompsArchive.Idxs getIndexKind() {
        return CompsArchive.Idxs.PF;
    }

    @Override
    public int compareTo(Indexed o) {
        return compareId((Indexed) o);
    }
}
