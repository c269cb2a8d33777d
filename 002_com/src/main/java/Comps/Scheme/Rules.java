/*
 * Base rule record shared by the G, N, P, S, T and U rule subclasses. It holds a count and a Type
 * and writes them as two bytes. Each subclass writes these first through super.writeExternal and
 * then appends its own fields, so the base bytes always lead each stored rule. Readers must
 * consume the fields in that same order.
 */
package Comps.Scheme;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class Rules implements TableData, Externalizable {
	static final long serialVersionUID = 1;
	
	/**
	 * Type is stored by ordinal, so inserting or reordering constants changes what existing stored
	 * rules read back as; toString gives the display text.
	 */
	public enum Type {

		// Oper
		regolare("Regolare"), fsquadro("Fuori squadro"), curvo("Curvo"), any("Quals."),
		// Scor
		scor1_1("1W"), scor2_0("2W + Wall"), scor2_1("2W"),
		scor2_2("1W + 1F"), scor2_U("Unused"),
		scor3_1("3W 3T"), scor3_2("3W _-_"), scor3_3("3W --_"),
		scor4_1("4W 4T"), scor4_2("4W -__-"), scor4_3("4W 3T"),
		scor4_4("2W + 2F"),
		// Giunz
		ti("Ti"), te("Te"), l("L"), vi("Vi"), ve("Ve"), x("X"),
		// non-Comp types
		giunz("giunzione"), tamp("tamponamento"), utilizzo("utilizzo"), persiana("persiana");

		private final String descr;
		Type(String descr) {this.descr=descr;}
		public final String toString() { return descr; }
	}

	/**
	 * Side codes run from -6 to 5 (var=0 and up); sides is indexed by code minus side_fa, e.g.
	 * side_w (-1) gives index 5, "West", and var (0) gives index 6, "X".
	 */
	public static final int
		side_fa=-6, side_fb=-5, side_e=-4, side_l=-3, side_u=-2, side_w=-1, var=0;
	public static final String[] sides={"F.A.","F.B","East","Lower","Upper","West","X","1","2","3","4","5"};
	public static final byte tp_section = 0, tp_gb = 1, tp_inf=2;
	public enum SectionP {
		primo, secondo, terzo
	};
	/**
	 * Indices of posizioneP match s_lw through s_fs, so s_up (2) names "Superiore".
	 */
	public static final String[] posizioneP={"Inferiore","Sinistro","Superiore","Destro","Fuorisquadro"};
	public static final byte s_lw=0, s_lt=1, s_up=2, s_rt=3, s_fs=4;
	public static final String[] su={"Profilo","Fermavetro","Infilare"};
	public enum Presence {no, yes, any};
	public enum Angle { a45, a90, any };
	enum Val {Valore1, Valore2};
	
	@Data(control=DataPanel.Ctrl.TextField,title="Numero Accessori")
	public byte m_num=1;
	@Data(control=DataPanel.Ctrl.ComboBoxEx,title="Tipo")
	public Type m_type=Type.regolare;

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(m_num);
		out.writeByte((byte)m_type.ordinal());
	}
	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_num=in.readByte();
		// A stored byte outside Type's ordinal range throws ArrayIndexOutOfBoundsException here.
		m_type=Type.values()[in.readByte()];
	}
}
