/*
 * Record of a profile code with its use, finish and dimension values. The @Data fields are edited
 * through dialog controls, and writeExternal and readExternal persist every field in one fixed
 * binary order. getValue supplies the finish column for display.
 */
package Comps.compsarchive;

import Comps.ArchiveIf.Use;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class Coupled implements TableData, Utils.Duplicable, Externalizable {

	static final long serialVersionUID = 1l;

	static final ResourceBundle res = ResourceBundle.getBundle("Comps.Res");

	/**
	 * toString looks up the localized text under the constant's name, so renaming a constant needs
	 * a matching key in Comps.Res.
	 */
	static public enum Type {
		internal,
		external,
		fix;

		public final String toString() {
			return res.getString(name());
		}
	};

	@Data(control = Ctrl.ComboBoxI, title = "Codice", pattern = "Serie")
	public String m_profilo;

	@Data(control = Ctrl.ComboBoxEx, title = "Impiego")
	public Use m_use = Use.Empty;

	public double m_aL, m_aR, m_diffH, m_diffL, m_battuta;

	public byte m_howmany;

	@Data(control = Ctrl.CheckBox, title = "Lavorazioni")
	public boolean m_bWork;

	@Data(control = Ctrl.ComboBox, title = "Tipo_Finitura", nullable = true)
	public Type m_tipoFinitura = Type.internal;

	@Data(control = Ctrl.ComboBoxEx, title = "Finitura")
	public String m_codiceFinitura;

	@Override
	public final Utils.Duplicable duplicate() {
		// Object.clone gives a field-by-field copy; if cloning is refused the result is null, so
		// callers must check it.
		try {
			return (Coupled)clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeObject(m_profilo);
		oo.writeObject(m_codiceFinitura);
		oo.writeDouble(m_aL);
		oo.writeDouble(m_aR);
		oo.writeDouble(m_diffH);
		oo.writeDouble(m_diffL);
		oo.writeDouble(m_battuta);
		// A null finish type is written as -1 so readExternal can restore null; other types write
		// their ordinal, 0 to 2.
		oo.writeByte(m_tipoFinitura == null ? -1 : m_tipoFinitura.ordinal());
		oo.writeByte(m_howmany);
		// m_use must not be null here; it starts as Use.Empty.
		oo.writeByte(m_use.ordinal());
		oo.writeBoolean(m_bWork);
	}

	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		// Reads must mirror writeExternal exactly: two strings, five doubles, three bytes, then
		// one boolean.
		m_profilo = (String)oi.readObject();
		m_codiceFinitura = (String) oi.readObject();
		m_aL = oi.readDouble();
		m_aR = oi.readDouble();
		m_diffH = oi.readDouble();
		m_diffL = oi.readDouble();
		m_battuta = oi.readDouble();
		byte tipo = oi.readByte();
		// A stored -1 becomes null and a stored 2 becomes fix, so the constant order of Type must
		// stay fixed.
		m_tipoFinitura = tipo < 0 ? null : Type.values()[tipo];
		m_howmany = oi.readByte();
		m_use = Use.values()[oi.readByte()];
		m_bWork = oi.readBoolean();
	}

	@Override
	public Object getValue(int index) throws NoSuchMethodException {
		switch (index) {
		// Only index 9 is served: internal and external give their localized names, fix gives
		// m_codiceFinitura and a null type gives null; any other index throws
		// NoSuchMethodException.
		case 9:
			if (m_tipoFinitura == null)
				return null;
			switch (m_tipoFinitura) {
			case internal:
				return res.getString("internal");
			case external:
				return res.getString("external");
			case fix:
				return m_codiceFinitura;
			default:
				throw new IllegalArgumentException();
			}
		default:
			throw new NoSuchMethodException();
		}
	}
}
