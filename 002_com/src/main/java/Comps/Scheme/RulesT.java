/*
 * Infill rule that adds two bit sets (sections and positions), a style, an opening kind and a
 * compensator flag to the base record, with type tamp by default. readExternal branches on the
 * stored file version from StorageFactory. Before version 41 both bit sets were stored as single
 * bytes, and before version 13 there is no opening byte, so it falls back to Tamp.any. getValue
 * renders the bit sets as comma-separated labels and the style as its alternative label for table
 * columns 0 to 2.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

// regola-tamponamenti
public class RulesT extends Rules implements Externalizable {
	static final long serialVersionUID = 1;
	public static enum Tamp { 
		open("Apribile"), fix("Fisso"), any("Qualsiasi");
		private final String descr;
		Tamp(String descr) {this.descr = descr;}
		public final String toString() { return descr; }
	};
	
	@Data(control=DataPanel.Ctrl.CheckList, toggles = Data.Toggle.horz, title="Su", required = true)
	public BitSet m_section;
	@Data(control=DataPanel.Ctrl.CheckList, toggles = Data.Toggle.horz, title="Posizione", required = true)
	public BitSet m_side;
	@Data(control=DataPanel.Ctrl.ComboBox, title="Stili")
	public ArchiveIf.Style m_style;
	@Data(control=DataPanel.Ctrl.ComboBox, title="Apertura",nullable=true)
	public Tamp m_open=Tamp.any;
	@Data(control=DataPanel.Ctrl.CheckBox, title="Compensatore")
	public boolean m_bCompensatore;
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeBoolean(m_bCompensatore); // compensatore
		out.writeObject(m_section);
		out.writeByte((byte)m_style.ordinal());
		out.writeObject(m_side); // <- new in v.41; old versions read 1 byte instead of a BitSet
		out.writeByte((byte)(m_open == null ? Tamp.any : m_open).ordinal()); // <- new in v.13; old versions ignore
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		m_bCompensatore=in.readBoolean(); // compensatore
		if(StorageFactory.readVersion()<41) {
			byte b = in.readByte();
			// The single byte becomes the low bits of the set, e.g. a stored 5 sets bits 0 and 2.
			m_section=BitSet.valueOf(new long[] {b});
		} else
			m_section=(BitSet)in.readObject();
		m_style=ArchiveIf.Style.values()[in.readByte()];
		if(StorageFactory.readVersion()<41) { //v.41:introdotti BitSet sides
			byte b = in.readByte();
			m_side=BitSet.valueOf(new long[] {b});
		} else 
			m_side=(BitSet)in.readObject();
		// For these versions no opening byte follows, so nothing more is read and the opening
		// defaults to any.
		if(StorageFactory.readVersion()<13) m_open = Tamp.any;
		else m_open = Tamp.values()[in.readByte()];
	}
	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		switch(column) {
		// Each set bit below the posizioneP length selects that label; bits 0 and 2 give
		// "Inferiore, Superiore", and an empty set gives an empty string.
		case 0: return IntStream.range(0,	posizioneP.length)
				.filter(i -> m_side.get(i))
				.mapToObj(i -> posizioneP[i])
				.collect(Collectors.joining(", "));
		case 1: return IntStream.range(0, su.length)
				.filter(i -> m_section.get(i))
				.mapToObj(i -> su[i])
				.collect(Collectors.joining(", "));
		// The user2 style is shown as "Qualsiasi" instead of its alternative label.
		case 2: if (m_style == ArchiveIf.Style.user2) return "Qualsiasi";
			return m_style.getAltLabel();
		default: throw new NoSuchMethodException();
		}
	}
	public RulesT() {
		m_type = Type.tamp;
		m_bCompensatore = false;
		m_section = new BitSet();
		m_open = Tamp.any;
	}
}
