/*
 * Pairs an identifier string with ten price slots, externalized as the identifier followed by the
 * price array. accept copies both into another RecordAF, giving it its own array.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class RecordAF implements RecordItem, Externalizable {
    static final long serialVersionUID   = 1L;
    public String m_IDF;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(m_IDF);
        out.writeObject(m_price);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        m_IDF = (String) in.readObject();
        // Versions below 3 stored one price, which fills all ten slots. Versions below 30 copy the
        // stored array into the existing ten-slot array, so a shorter array leaves the remaining
        // slots unchanged. From 30 on, the stored array replaces it whole.
        if(StorageFactory.readVersion() < 3) {
            double p = in.readDouble();
            Arrays.fill(m_price, p);
        } else if(StorageFactory.readVersion() < 30) {
            final double[] p = (double[]) in.readObject();
            System.arraycopy(p, 0, m_price, 0, p.length);
        } else {
            m_price = (double[]) in.readObject();
        }
    }

    public double[]    m_price = new double[10];

    @Override
    public final void accept(RecordItem ri) {
        final RecordAF ra = (RecordAF) ri;
        ra.m_IDF = m_IDF;
        ra.m_price = new double[10];
        System.arraycopy(m_price, 0, ra.m_price, 0, 10);
    }
}
