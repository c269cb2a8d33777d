/*
 * Rule that extends the base record with opening way, reference section, presence, angle, wing
 * count, sign, aux and a two-entry side array, defaulting to type regolare. writeExternal appends
 * eight single-byte fields and then the side array as an object, and readExternal consumes them in
 * the same order. A null enum field is written as a fixed default constant, so it reads back as
 * that constant rather than null. getValue turns the side codes in m_x into labels for table
 * columns 8 and 9.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RulesN extends Rules implements Externalizable
{
	static final long serialVersionUID = 1;

	public static enum Sign { None, Left, Right, L_R };

	public static enum Aux { None, LeftP, LeftN, RightP, RightN };

	@Data(control=DataPanel.Ctrl.ComboBox,title="Verso",nullable=true)
	public ArchiveIf.Way m_open=ArchiveIf.Way.anyWay;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Profilo di riferimento",nullable=true)
	public SectionP m_section=SectionP.primo;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Riporto",nullable=true)
	public Presence m_pos=Presence.no;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Tagli",nullable=true)
	public Angle m_angle=Angle.any; // angle
	@Data(control=DataPanel.Ctrl.ComboBox,title="Zoccolo",nullable=true)
	public Presence m_skb=Presence.any;
	@Data(control=DataPanel.Ctrl.TextField,title="N. Ante",prefix="0",suffix="30")
	public byte m_nWings=0; // number of wings
	@Data(control=DataPanel.Ctrl.ComboBox,title="Sign",nullable=true)
	public Sign m_sign=Sign.None;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Aux",nullable=true)
	public Aux m_aux=Aux.None;
	@Data(control=DataPanel.Ctrl.ComboBoxEx,enumType=Val.class)
	@Column(size=2)
	public short m_x[];

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte((byte)(m_angle==null ? Angle.any : m_angle).ordinal());
		out.writeByte((byte)m_nWings);
		out.writeByte((byte)(m_open==null ? ArchiveIf.Way.anyWay : m_open).ordinal());
		out.writeByte((byte)(m_pos==null ? Presence.no : m_pos).ordinal());
		// Section is stored as ordinal plus one, so primo is written as 1; readExternal subtracts
		// one to get it back.
		out.writeByte((byte)((m_section==null ? SectionP.primo : m_section).ordinal()+1));
		out.writeByte((byte)(m_skb==null ? Presence.any : m_skb).ordinal());
		out.writeByte((byte)(m_sign==null ? Sign.None : m_sign).ordinal());
		out.writeByte((byte)(m_aux==null ? Aux.None : m_aux).ordinal());
		out.writeObject(m_x);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_angle=Angle.values()[in.readByte()];
		m_nWings=in.readByte();
		byte code = in.readByte();
		// A stored code of 3 is read as the first Way constant; other codes index Way directly.
		m_open=ArchiveIf.Way.values()[code == 3 ? 0 : code];
		m_pos=Presence.values()[in.readByte()];
		m_section=SectionP.values()[in.readByte()-1];
		m_skb=Presence.values()[in.readByte()];
		m_sign=Sign.values()[in.readByte()];
		m_aux=Aux.values()[in.readByte()];
		m_x=(short[])in.readObject();
	}
	public RulesN() { 
		m_type = Type.regolare;
		m_angle = Angle.any;
		m_nWings = 0;
		m_open = ArchiveIf.Way.anyWay;
		m_pos = Presence.no;
		m_section = SectionP.primo;
		m_aux = Aux.None;
		m_skb = Presence.any;
		m_x=new short[2];
	}
	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		switch (column) {
		case 8:
			// Subtracting side_fa (-6) shifts codes to array indices: a code of -6 yields "F.A.",
			// the default 0 yields "X" and 5 yields "5".
			return sides[m_x[0]-side_fa];
		case 9:
			return sides[m_x[1]-side_fa];
		default: throw new NoSuchMethodException();
		}
	}
}
