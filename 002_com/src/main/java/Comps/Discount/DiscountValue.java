/*
 * Holds a stored discount record and serializes it field by field; readExternal must read values
 * in the same order writeExternal writes them. copyInto turns a list of these records into
 * DiscountSection or DiscountAccessory objects and passes any other list through unchanged.
 */
package Comps.Discount;

import com.mirivia.storage.StorageFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

public class DiscountValue implements Externalizable {

	static final long serialVersionUID = 1L;
	private String m_name;
	private List<String> m_ss;
	private LocalDate m_time;
	private double[] m_vars = new double[3];
	private double m_var;
	private short m_kind, m_tipo;

	private BitSet m_groups;
	

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_name);
		out.writeObject(m_ss);
		// variation
		out.writeDouble(m_var);
		// time
		out.writeObject(m_time);
		// vector of quantity / fasce (accessori)
		out.writeObject(m_vars);
		// modo uso
		out.writeShort(m_kind);
		// tipo sconto
		out.writeShort(m_tipo);
		// gruppi correlati
		out.writeObject(m_groups);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_name = (String) in.readObject();
		m_ss = (List<String>) StorageFactory.readValue(in);

		m_var = in.readDouble();

		// A stored version above 40 holds a LocalDate; older data holds a Date, turned into a
		// calendar day in the system default time zone, so the day can differ between zones.
		if (StorageFactory.readVersion() > 40) {
			m_time = (LocalDate) in.readObject();
		} else {
			m_time = ((Date) in.readObject()).toInstant().atZone(ZoneId.systemDefault())
					.toLocalDate();
		}

		m_vars = (double[]) in.readObject();

		m_kind = in.readShort();
		m_tipo = in.readShort();
		m_groups = (BitSet) in.readObject();
	}

	static public void copyInto(List dest, List source) {

		dest.clear();

		// Only the first element is tested; if it is a DiscountValue every element is cast, and an
		// empty source leaves dest empty.
		if (!source.isEmpty() && source.get(0) instanceof DiscountValue) {
			source.stream().forEach(o -> {
				Discount res = null;
				DiscountValue dv = (DiscountValue) o;

				// Records without groups become sections; records with groups become accessories
				// keeping only the first string, so their m_ss must be non-empty.
				if (dv.m_groups == null) {
					DiscountSection dss;
					res = dss = new DiscountSection();
					dss.m_ss = dv.m_ss;
					dss.m_kind = dv.m_kind;
					dss.m_tipo = dv.m_tipo;
					dss.m_var = dv.m_var;
				} else {
					DiscountAccessory da;
					res = da = new DiscountAccessory();
					da.m_groups = dv.m_groups;
					da.m_ss = dv.m_ss.get(0);
				}

				res.m_name = dv.m_name;
				res.m_time = dv.m_time;
				// The array is copied, while m_ss and m_groups are shared with the source record.
				res.m_vars = Arrays.copyOf(dv.m_vars, dv.m_vars.length);
				dest.add(res);
			});
		} else
			dest.addAll(source);

	}
}
