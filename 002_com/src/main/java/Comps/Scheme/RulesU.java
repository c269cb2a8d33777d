/*
 * Use rule that adds a shape, a position bit set and a flag bit set to the base record, with type
 * utilizzo and shape T by default. Serialization appends the position set, then a shape byte with
 * -1 for null, then the flag set. Files older than version 41 hold the position set as a single
 * byte instead. getValue renders the set positions as posizioneP labels for table column 1.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

// utilizzo-rule
public class RulesU extends Rules implements Externalizable {
	static final long serialVersionUID = 1;
	
	@Data(control=DataPanel.Ctrl.ComboBox, title="Tipo Sagoma", nullable = true)
	public ArchiveIf.Shape m_shape;
	@Data(control=DataPanel.Ctrl.CheckList, toggles = Data.Toggle.horz, title="Posizione", required = true)
	public BitSet m_pos;
	@Data(control=DataPanel.Ctrl.CheckList, toggles = Data.Toggle.inPane, title="Utilizzi", required = true)
	@Column(flagList=true)
	public BitSet m_flags;	
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(m_pos);
		out.writeByte(m_shape == null ? (byte)-1 : (byte)m_shape.ordinal());
		out.writeObject(m_flags);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		if(StorageFactory.readVersion()<41) {
			byte b = in.readByte();
			// The byte's bits become the set's low bits, e.g. 3 selects bits 0 and 1, "Inferiore"
			// and "Sinistro".
			m_pos=BitSet.valueOf(new long[] {b});
		} else
			m_pos=(BitSet)in.readObject();
		byte s = in.readByte();
		m_shape = s < 0 ? null : ArchiveIf.Shape.values()[s];
		m_flags = (BitSet)in.readObject();
	}
	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		switch(column) {
		// Only bits 0 to 4 are shown, since the range stops at the posizioneP length; an empty set
		// gives an empty string.
		case 1: return IntStream.range(0, posizioneP.length)
				.filter(i -> m_pos.get(i))
				.mapToObj(i -> posizioneP[i])
				.collect(Collectors.joining(", "));
		default: throw new NoSuchMethodException();
		}
	}
	public RulesU() {
		m_type = Type.utilizzo;
		m_pos = new BitSet();
		m_shape = ArchiveIf.Shape.T;
		// 101 is only an initial capacity hint; the set still starts empty.
		m_flags = new BitSet(101);
	}
}
