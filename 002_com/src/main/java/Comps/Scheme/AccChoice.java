/*
 * Holds one accessory choice as a table row: an id, a size point, an optional section it is
 * limited to and a quantity, with @Data annotations driving the generated form. Only m_id, m_size
 * and m_howmany are serialized, so readExternal leaves m_descr and m_idSection null. getValue maps
 * table columns onto parts of the id and the size.
 */
package Comps.Scheme;

import Comps.ArchiveIf;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.TableData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AccChoice implements TableData, Externalizable {

	static final long serialVersionUID = 1L;

	@Column(size = 2)
	public String m_id;
	public String m_descr;
	//size dice dimensione utilizzata
	@Data(control = DataPanel.Ctrl.TextField, enumType = ArchiveIf.LH.class, prefix = "0.5", suffix = "200")
	public RealPoint m_size;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Valido_solo_su", methods = Data.MethodType.fromTo)

	public String m_idSection;

	@Data(control = DataPanel.Ctrl.TextField, title = "Quantit_", prefix = "1")
	public short m_howmany;

	public AccChoice() {
	}

	/**
	 * m_size gets its own RealPoint so the copy's size can change without touching the source.
	 */
	public AccChoice(AccChoice source) {
		m_id = source.m_id;
		m_howmany = source.m_howmany;
		m_size = new RealPoint(source.m_size);
		if (source.m_idSection != null)
			m_idSection = source.m_idSection;
		if (source.m_descr != null)
			m_descr = source.m_descr;
	}

	/**
	 * An empty section id is shown as "-"; a null m_idSection is returned as null.
	 */
	@Data(control = DataPanel.Ctrl.Indirect)
	public String fromM_idSection() {
		return "".equals(m_idSection) ? "-" : m_idSection;
	}

	/**
	 * Picking "-" in the combo stores "", the reverse of fromM_idSection.
	 */
	@Data(control = DataPanel.Ctrl.Indirect)
	public String toM_idSection(ListItem li) {
		String s = (String) li.value;
		return "-".equals(s) ? "" : s;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_id);
		out.writeObject(m_size);
		out.writeShort(m_howmany);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_id = (String) in.readObject();
		m_size = (RealPoint) in.readObject();
		m_howmany = in.readShort();
	}

	@Override
	public Object getValue(int column) throws NoSuchMethodException {
		// Column 0 is ArchiveIf.prefix(m_id), 1 is ArchiveIf.suffix(m_id), 5 is the size's y and 6
		// its x; any other column throws NoSuchMethodException.
		switch (column) {
		case 0:
			return ArchiveIf.prefix(m_id);
		case 1:
			return ArchiveIf.suffix(m_id);
		case 5:
			return m_size.y;

		case 6:
			return m_size.x;
		default:
			throw new NoSuchMethodException();
		}
	}

}
