/*
 * Shutter rule that adds a command flag, shutter style, use and handle to the base record, with
 * type persiana by default. After the base bytes it writes style, handle, command flag and use, in
 * that order, and readExternal reads them back in the same order.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RulesP extends Rules implements Externalizable {
	static final long serialVersionUID = 1;
	@Data(control=DataPanel.Ctrl.CheckBox,title="Comando")
	public boolean m_command;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Stili",nullable=true)
	public Schemes.ShutterStyle m_style=Schemes.ShutterStyle.openable;
	@Data(control=DataPanel.Ctrl.ComboBoxEx,title="Utilizzo")
	public ArchiveIf.Use m_section=ArchiveIf.Use.ShutterSlat;
	@Data(control=DataPanel.Ctrl.ComboBox,title="Apertura",nullable=true)
	public ArchiveIf.Handle m_open=ArchiveIf.Handle.anyway;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// A null style is written as -1 and a null handle as 0, with the handle otherwise stored
		// as ordinal plus one, so both null values survive a round trip.
		out.writeByte(m_style==null ? (byte)-1 : (byte)m_style.ordinal());
		out.writeByte(m_open==null ? (byte)0 : (byte)(m_open.ordinal()+1));
		out.writeBoolean(m_command);
		out.writeByte((byte)m_section.ordinal());
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in); 
		byte style=in.readByte();
		m_style=style<0 ? null : Schemes.ShutterStyle.values()[style];
		byte open=in.readByte();
		// A stored 0 means null; any other value is shifted down by one, e.g. a stored 2 selects
		// Handle ordinal 1.
		m_open=open==0 ? null : ArchiveIf.Handle.values()[open-1];
		m_command=in.readBoolean();
		m_section=ArchiveIf.Use.values()[in.readByte()];
	}
	public RulesP() {
		m_type = Type.persiana;
		m_open = ArchiveIf.Handle.anyway;
		m_command = false;
		m_section = ArchiveIf.Use.ShutterSlat;
	}
}
