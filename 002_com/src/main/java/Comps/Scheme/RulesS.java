/*
 * Sliding rule that adds a sliding handle, a reference section and two side codes to the base
 * record, with type scor1_1 by default. Serialization appends the handle and section bytes and
 * then the side array, and getValue renders the side codes as labels for table columns 2 and 3.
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

public class RulesS extends Rules implements Externalizable {
	static final long serialVersionUID = 1;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Apertura scorrevole",nullable=true)
	public ArchiveIf.Handle m_pos=ArchiveIf.Handle.anyway;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Profilo di riferimento",key="terzo",nullable=true)
	public SectionP m_section=SectionP.primo;
	@Data(control=DataPanel.Ctrl.ComboBoxEx,enumType=Val.class)
	@Column(size=2)
	public short m_x[]; // quali sono i lati interessati (soli 2 possibili)
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// A null handle is written as -1 and a null section as 0; a non-null section is stored as
		// ordinal plus one, e.g. terzo as 3.
		out.writeByte(m_pos==null ? -1 : (byte)m_pos.ordinal());
		out.writeByte(m_section==null ? 0 : (byte)(m_section.ordinal()+1));
		out.writeObject(m_x);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		int pos=in.readByte();
		m_pos=pos<0 ? null : ArchiveIf.Handle.values()[pos];
		int section=in.readByte();
		// Reading 0 gives null; any other value has one subtracted, so a stored 3 returns terzo.
		m_section=section==0 ? null : SectionP.values()[section-1];
		m_x=(short[])in.readObject();
	}
	public RulesS() {
		m_type = Type.scor1_1;
		m_pos = ArchiveIf.Handle.anyway;
		m_section = SectionP.primo;
		m_x = new short[2]; 
	}
	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		switch (column) {
		case 2:
			// Side codes from -6 to 5 map to sides indices 0 to 11, e.g. side_e (-4) gives "East".
			return sides[m_x[0]-side_fa];
		case 3:
			return sides[m_x[1]-side_fa];
		default: throw new NoSuchMethodException();
		}
	}
}
