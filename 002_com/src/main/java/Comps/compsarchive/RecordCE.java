/*
 * Holds one record's year, width, height, norm, testing mode and list of Itt rows, with @Data
 * annotations that describe how each field is edited. writeExternal streams the fields in a fixed
 * order, and readExternal reads them back in that same order. The version from
 * StorageFactory.readVersion() decides which extra or missing fields older streams have. accept
 * copies every persisted field into another RecordCE.
 */
package Comps.compsarchive;

import com.beldenex.db.RecordItem;
import com.mirivia.storage.StorageFactory;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel.Ctrl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class RecordCE implements RecordItem, Externalizable {

	static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by every instance and holds only the value set by the last
	 * readExternal call: 1 for stream versions below 28 and 2 for versions 28 to 33.
	 */
	static int bDummy = 0;
	String m_dummy;

	@Data(control = Ctrl.TextField, title = "Anno")
	public String m_year;
	
	@Data(control = Ctrl.TextField, title = "Width")
	public double m_width;
	@Data(control = Ctrl.TextField, title = "Height")
	public double m_height;

	@Data(control = Ctrl.ComboBoxEx, title = "Norma", required = true)
	public int m_norm;
	@Data(control = Ctrl.ComboBox, title = "TestingMode")
	public int m_testingMode;
	@Data(control = Ctrl.Table, asToggle = true, span = 1)
	public List<Itt> m_itt = new ArrayList<>();
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeDouble(m_width);
		out.writeDouble(m_height);
		out.writeObject(m_year);
		out.writeInt(m_norm);
		out.writeInt(m_testingMode);
		out.writeObject(m_itt);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Versions below 2 start with one extra object, which is read and dropped so that the next
		// reads line up.
		if(StorageFactory.readVersion() < 2)
			in.readObject(); // obsolete field
		// Versions below 28 hold one string before width and a second after year. The two strings
		// are joined with a newline into m_dummy.
		if(StorageFactory.readVersion() < 28) {
			m_dummy = (String)in.readObject();
			bDummy = 1;
		} else if(StorageFactory.readVersion() < 34) {
			bDummy = 2;
		}
		m_width = in.readDouble();
		m_height = in.readDouble();
		m_year = (String) in.readObject();
		if(StorageFactory.readVersion() < 28) {
			m_dummy += "\n" + (String)in.readObject();
		}
		m_norm = in.readInt();
		
		// Versions below 31 store no testing mode, so it is set to 3 and nothing is read for it.
		if(StorageFactory.readVersion() < 31) {
			m_testingMode = 3;
		} else {
			m_testingMode = in.readInt();
		}
			
		m_itt = (List<Itt>)StorageFactory.readValue(in);
	}

	@Override
	public final void accept(RecordItem to) {
		// Throws ClassCastException if the target is not a RecordCE. The target gets a new list,
		// so adding or removing rows in either list does not affect the other, but both lists
		// refer to the same Itt objects.
		RecordCE rec = (RecordCE) to;
		rec.m_norm = m_norm;
		rec.m_testingMode = m_testingMode;
		rec.m_year = m_year;
		rec.m_width = m_width;
		rec.m_height = m_height;
		rec.m_itt = new ArrayList<>(m_itt);
	}

}
