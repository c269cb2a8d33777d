/*
 * Holds three numbers for each of the ten discount classes, keyed by class index 0 to 9, and
 * stores the whole table as a single map.
 */
package winprice;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class Discount implements Externalizable {

	final static long serialVersionUID = 1L;

	public enum Values {

		FASCIA1, FASCIA2, FASCIA3, FASCIA4, FASCIA5, FASCIA6, FASCIA7, FASCIA8, FASCIA9, FASCIA10;

		@Override
		public final String toString() {
			// Builds the label from the localized FASCIA text plus the 1-based position, so
			// FASCIA3 shows that text followed by 3.
			StringBuilder sb = new StringBuilder(WinPrice.bundle
					.getString("FASCIA"));
			sb.append(ordinal() + 1);
			return sb.toString();
		}
	}

	public static final int VALUE_COUNT = Values.values().length;

	HashMap<Integer, double[]> sconti = new HashMap<>();

	public Discount() {
		for (int i = 0; i < VALUE_COUNT; i++) {
			sconti.put(i, new double[3]);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(sconti);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Replaces the whole map, dropping the entries built in the constructor.
		sconti = (HashMap) StorageFactory.readValue(in);
	}
}
