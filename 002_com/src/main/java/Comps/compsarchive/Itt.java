/*
 * Test entry whose name, value and number texts are kept as CompsArchive translations under keys
 * built from m_code; serialization stores only m_code and the lab key m_lab. create generates the
 * code and default values, save or storeEntries write the three translations, and load reads them
 * back. Both save and load resolve the lab description through the archive's Lab index. Streams
 * whose stored format version is below 34 carry the three texts inline instead.
 */
package Comps.compsarchive;

import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Itt implements TableData, Externalizable {

	static final long serialVersionUID = 1l;

	@Data(control = Ctrl.ComboBox, title = "Nome", required = true)
	public String name = ""; // name of test

	@Data(control = Ctrl.TextField, title = "Valore")
	public String value = ""; // value

	@Data(control = Ctrl.TextField, title = "N_Prova")
	public String number = ""; // number of test

	/**
	 * Cached lab description, refreshed from m_lab by load and save.
	 */
	private String labDescr = ""; // archive, lab. name
	
	public String m_code = "";

	/**
	 * Lab key, -1 when no lab is set; the fromTo methods convert it for the combo box.
	 */
	@Data(control = Ctrl.ComboBoxEx, title = "Lab", methods = Data.MethodType.fromTo)
	private int m_lab; // code of lab key in archive

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeObject(m_code);
		oo.writeInt(m_lab);
	}

	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		// Older streams carry name, value and number inline; newer ones carry m_code, and the
		// texts come from load.
		if (StorageFactory.readVersion() < 34) {
			name = (String)oi.readObject();
			value = (String)oi.readObject();
			number = (String)oi.readObject();
		}
		else {
			m_code = (String)oi.readObject();
		}
		m_lab = oi.readInt();
	}

	@Data(control = Ctrl.Indirect)
	public Integer fromM_lab() {
		// Maps the -1 key to null: m_lab 5 yields 5, while -1 yields null.
		return (m_lab  == -1)? null : m_lab;
	}

	@Data(control = Ctrl.Indirect)
	public int toM_lab(ListItem li) {
		// Inverse of fromM_lab: a null item value is stored as -1.
		Integer code = (Integer)li.value;
		return (code == null)? -1 : code;
	}

	final public void save(CompsArchive comps, String name, String value, String number) {
		// The description is resolved from the current m_lab before the texts are stored.
		labDescr = findLabDescr(comps);
		storeEntries(comps, name, value, number);
	}

	static public Itt create() {
		Itt result = new Itt();
		// A fresh 16-character random token keys the translations; -1 marks no lab, '-' fills
		// value and number, and name stays empty.
		result.genCode();
		result.m_lab = -1;
		result.number = "-";
		result.value = "-";
		return result;
	}

	final void genCode() {
		m_code = Utils.randomToken(16);
	}

	final public void load(CompsArchive comps) {
		// Each prefix matches storeEntries: for code abc the name lives under X$abc, the value
		// under Y$abc and the number under W$abc.
		name = comps.translate("X$" + m_code);
		value = comps.translate("Y$" + m_code);
		number = comps.translate("W$" + m_code);
		labDescr = findLabDescr(comps);
	}

	final private String findLabDescr(CompsArchive comps) {
		KeyR mat;
		// Returns an empty string when the Lab index has no KeyR matching m_lab.
		if  ((mat = (KeyR)comps.find(CompsArchive.Idxs.Lab, new KeyR(m_lab))) == null) {
			return "";
		}
		return mat.m_descr;
	}

	final public void storeEntries(CompsArchive comps, String name, String value, String number) {
		// The parameters shadow the fields, so the fields are not updated here; only the archive
		// translations change.
		comps.addTranslation("X$" + m_code, name);
		comps.addTranslation("Y$" + m_code, value);
		comps.addTranslation("W$" + m_code, number);
	}

}
