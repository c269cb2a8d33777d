/*
 * Edits the work entries of the comps archive, with a filtered list and one accessories tab. The
 * filter panel built by setupPanel holds group, macro and use combos bound to params, and
 * listItems reads them back before streaming the matching keys. On load the code and record come
 * from the current key unless editing is set; on save the key takes the edited code, is rejected
 * if editing and that code already exists, and is stored with the record. duplicate stores a copy
 * of the current record under another code and switches to it.
 */
package Components;

import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyIconEx;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyW;
import Comps.compsarchive.RecordWorks;

import com.mirivia.swingEx.combo.IconList;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.ValidationException;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.ListModel;

public class WorkView extends ItemEditorPanel {
	private KeyW key = null;
	@Data(control = DataPanel.Ctrl.TextField, title = "Lavorazione", required = true)
	String m_code;
	@Data(control = DataPanel.Ctrl.Indirect)
	RecordWorks m_record;
	private final WorkParams params = new WorkParams();

	@Override
	public final KeyIconEx currentKey() {
		return key;
	}

	@Override
	public final void setKey(KeyIconEx item) {
		key = (KeyW) item;
	}

	@Override
	final DataPage[] createTabs() {
		return new DataPage[] { new AccessoriesView(this) };
	}

	@Override
	public final boolean setupPanel(DataPanel panel, Consumer<JComponent> actionHandler) {
		panel.createControls(WorkParams.class, Components_2.resources);
		panel.setListModel("group", KeyR.buildCombo(Components_2.instance().compsArchive, true, CompsArchive.Idxs.GW));
		panel.setListModel("macro", KeyR.buildCombo(Components_2.instance().compsArchive, true, CompsArchive.Idxs.M));
		panel.setListModel("use", KeyR.buildCombo(Components_2.instance().compsArchive, true, CompsArchive.Idxs.U));
		panel.addActionHandler("group", actionHandler);
		panel.addActionHandler("macro", actionHandler);
		panel.addActionHandler("use", actionHandler);
		// Initial values go into the panel; a ValidationException here is ignored and setup still
		// returns true
		try {
			panel.transferFields(false, params, new String[] {});
		} catch (ValidationException x) {
		}
		return true;
	}

	@Override
	final Stream<ListItem<KeyIconEx>> listItems(DataPanel panel, IconList icons) throws ValidationException {
		// Current combo selections are read into params before filtering
		panel.transferFields(true, params, new String[] {});
		return new KeyW().streamFiltered(Components_2.instance().compsArchive, icons, params.group, params.macro,
				params.use);
	}

	@Override
	public final void loadData() {
		throw new IllegalArgumentException();
	}

	@Override
	public final boolean validateInput() {
		key = new KeyW("");
		m_record = new RecordWorks();
		m_record.m_macro = -1;
		m_record.m_group = -1;
		m_record.m_use = -1;
		return true;
	}

	@Override
	final boolean isReadOnly2() {
		return true;
	}

	@Override
	final void duplicate(String code) throws ValidationException {
		// Nothing is copied while no key is current
		if (key == null)
			return;
		RecordWorks copy = new RecordWorks();
		m_record.accept(copy);
		KeyW k = new KeyW(code);
		// The code is checked before anything is stored, so an existing entry is left untouched
		if (k.isIn(Components_2.instance().compsArchive))
			throw new ValidationException(Components_2.resources.getString("Code_exists"));
		k.set(Components_2.instance().compsArchive, copy, null, true);
		m_record = copy;
		m_code = code;
		key = k;
	}

	@Override
	public final void onCommit(boolean out) throws ValidationException {
		if (!out) {
			String code = getID();
			// When editing, the code field starts empty and the record from validateInput is kept
			if (editing) {
				m_code = new String();
			} else {
				m_code = code;
				m_record = new RecordWorks();
				key.update(Components_2.instance().compsArchive, m_record);
			}
		}
		commitCurrent(out);
		if (out) {
			// The id takes the edited code before the existence check, so the check uses the new
			// code
			key.setId(m_code);
			if (editing && key.isIn(Components_2.instance().compsArchive))
				throw new ValidationException(Components_2.resources.getString("Code_exists"));
			key.set(Components_2.instance().compsArchive, m_record, null, editing);
			// Buttons are rebuilt only when the list is ready, with listReady cleared during the
			// rebuild
			if (listReady) {
				listReady = false;
				rebuildButtons();
				listReady = true;
			}
		}
	}

	@Override
	public final ArrayList<ArrayList<Object[]>> buildRows(ListModel<ListItem<KeyIconEx>> list) {
		RecordWorks r = new RecordWorks();
		ArrayList<ArrayList<Object[]>> data = new ArrayList<>();
		ArrayList<Object[]> dc = new ArrayList<>();
		data.add(dc);
		for (int i = 0; i < list.getSize(); ++i) {
			KeyW k = (KeyW) list.getElementAt(i).value;
			String mn = null, un = null, gn = null;
			k.update(Components_2.instance().compsArchive, r);
			// Descriptions are looked up by the record's macro, use and group values; a missing
			// entry leaves a null cell
			KeyR m = (KeyR) Components_2.instance().compsArchive.find(CompsArchive.Idxs.M, new KeyR(r.m_macro));
			if (m != null)
				mn = m.m_descr;
			KeyR u = (KeyR) Components_2.instance().compsArchive.find(CompsArchive.Idxs.U, new KeyR(r.m_use));
			if (u != null)
				un = u.m_descr;
			KeyR g = (KeyR) Components_2.instance().compsArchive.find(CompsArchive.Idxs.GW, new KeyR(r.m_group));
			if (g != null)
				gn = g.m_descr;
			// Columns: code, macro description, lValue, hValue, use description, group description
			dc.add(new Object[] { k.id(), mn, r.m_lValue, r.m_hValue, un, gn });
		}
		return data;
	}

	/**
	 * Filter choices; the field names match the combo names used in setupPanel
	 */
	public static class WorkParams {
		@Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Gruppo")
		int group;
		@Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Macro")
		int macro;
		@Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Utensile")
		int use;
	}
}
