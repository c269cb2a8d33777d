/*
 * Joint rule that adds a Pos property to the base rule and defaults to type ti; it serializes Pos
 * after the base fields as one byte, with -1 standing for null.
 */
package Comps.Scheme;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class RulesG extends Rules implements Externalizable {
	static final long serialVersionUID = 1;
	public static enum Pos {
/*0*/		Qs,
/*1*/		SqE,
/*2*/		SqI,
/*3*/		SqT,
/*4*/		Cv,
/*5*/		Occ,
/*6*/		Ca,
/*7*/		Dcv;
		
		private final String descr;
		/**
		 * Each description comes from the Comps.Res bundle keyed by the constant name, looked up
		 * when Pos is first initialized; a missing key throws MissingResourceException.
		 */
		Pos() {this.descr = res.getString(this.name());}
		public final String toString() { return descr; }
	};
	private static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");
	@Data(control=DataPanel.Ctrl.ComboBox,title="Proprietà del profilo",nullable=true,key="Dcv")
	public Pos m_pos=Pos.Qs;

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(m_pos==null ? (byte)-1 : (byte)m_pos.ordinal());
	}
	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		byte p=in.readByte();
		// Any negative byte maps back to null, matching the -1 written for a null position.
		m_pos= p<0 ? null : Pos.values()[p];
	}
	public RulesG() {
		m_type = Type.ti;
		m_pos = Pos.Qs;
	}
}
