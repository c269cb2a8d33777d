package Comps.Section;

import Comps.compsarchive.Coupled;

import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

//Classe con le info sul composito
public class CompositeSection extends SectionP implements Utils.Duplicable, Externalizable
{
	static final long serialVersionUID = 1L;
	private Coupled.Type coupleType = Coupled.Type.internal;	//Tipo di accoppiamento
	private byte m_howmany;								//Quanti
	private double m_aL;								//Angolo sinistro
	private double m_aR;								//Angolo destro
	private double m_diffH;								//Differenza H
	private double m_diffL;								//Differenza L
	private double m_battuta;							//Battuta
	private boolean m_bWork; 
	private static ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	// Serializza i dati
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The superclass data comes first, and readExternal reads it in the same order.
		super.writeExternal(out);
		out.writeByte(coupleType.ordinal());
		out.writeByte(m_howmany);
		out.writeDouble(m_aL);
		out.writeDouble(m_aR);
		out.writeDouble(m_diffH);
		out.writeDouble(m_diffL);
		out.writeDouble(m_battuta);
		out.writeBoolean(m_bWork);
	}

	// Deserializza i dati
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		coupleType = Coupled.Type.values()[in.readByte()];
		m_howmany = in.readByte();
		m_aL = in.readDouble();
		m_aR = in.readDouble();
		m_diffH = in.readDouble();
		m_diffL = in.readDouble();
		m_battuta = in.readDouble();
		m_bWork = in.readBoolean();
	}

	/**
	 * Creates a duplicate of this data element.
	 * 
	 * @return the duplicate element or <b>null</b> if the operation did not
	 *         succeed.
	 */
	@Override public final Utils.Duplicable duplicate() { try { return (CompositeSection) clone(); } catch (CloneNotSupportedException e) { return null; } }
	
	/**
	 * Sets the side angles from this element when greater than zero, otherwise from the section,
	 * then computes the length of this element (zero below 2).
	 */
	final void applyToSection(Section sct, double deltaCouple)
	{
		// m_aL and m_aR are in degrees; zero or less takes the section's angle. This must run
		// before the next line, which reads getAngleL/getAngleR.
		setAngles(m_aL > 0.0 ? Math.toRadians(m_aL) : sct.getAngleL(), m_aR > 0.0 ? Math.toRadians(m_aR) : sct.getAngleR());
		// The battuta is scaled by the cotangent of each angle. At 90° both terms are zero; at 45°
		// each adds one battuta, e.g. 100 − 10 + 5·2 = 100.
		final double l = deltaCouple - (sct.isShallow() ? m_diffL : m_diffH) + m_battuta * (1.0 / Math.tan(getAngleL()) + 1.0 / Math.tan(getAngleR()));
		// Results below 2 are treated as no length.
		this.length = l < 2.0 ? 0 : Utils.roundToMultiple(l, 1);
	}
}
