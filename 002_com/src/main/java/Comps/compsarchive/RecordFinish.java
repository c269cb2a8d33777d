/*
 * Holds three price arrays of 10 slots each. readExternal fills them from one of three stream
 * layouts, chosen by StorageFactory.readVersion(). writeExternal always writes the newest layout,
 * which is the three whole arrays. accept gives the target fresh 10-slot copies, so the two
 * records never share arrays.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RecordFinish implements RecordItem, Externalizable {

	static final long serialVersionUID = 1L;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_priceKg);
		out.writeObject(m_pricePerEst);
		out.writeObject(m_priceSupVis);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Versions below 6 store one double per price. It goes into slot 0, and slots 1 to 9 keep
		// the zeros from the field initializers.
		if(StorageFactory.readVersion() < 6) {
			m_priceKg[0] = in.readDouble();
			m_pricePerEst[0] = in.readDouble();
			m_priceSupVis[0] = in.readDouble();
		} else if (StorageFactory.readVersion() < 30) {
			double[] a = (double[]) in.readObject();
			System.arraycopy(a, 0, m_priceKg, 0, a.length);
			a = (double[]) in.readObject();
			System.arraycopy(a, 0, m_pricePerEst, 0, a.length);
			a = (double[]) in.readObject();
			System.arraycopy(a, 0, m_priceSupVis, 0, a.length);
		} else {
			m_priceKg = (double[]) in.readObject();
			m_pricePerEst = (double[]) in.readObject();
			m_priceSupVis = (double[]) in.readObject();
		}
	}

	@Data(title = "Prezzo_al_Kg", groupName = "currPrice", control = Ctrl.TextField)
	public double[] m_priceKg = new double[10];
	@Data(title = "Prezzo_Per_Est_", groupName = "currPrice", control = Ctrl.TextField)
	public double[] m_pricePerEst = new double[10];
	@Data(title = "Prezzo_Sup_In_vista", groupName = "currPrice", control = Ctrl.TextField)
	public double[] m_priceSupVis = new double[10];

	/**
	 * Copies exactly 10 entries from each array, so each source array must have at least 10 slots
	 * or System.arraycopy throws.
	 */
	@Override
	public final void accept(RecordItem r) {
		RecordFinish rec = (RecordFinish) r;
		rec.m_priceKg = new double[10];
		System.arraycopy(m_priceKg, 0, rec.m_priceKg, 0, 10);
		rec.m_pricePerEst = new double[10];
		System.arraycopy(m_pricePerEst, 0, rec.m_pricePerEst, 0, 10);
		rec.m_priceSupVis = new double[10];
		System.arraycopy(m_priceSupVis, 0, rec.m_priceSupVis, 0, 10);
	}
	
}
