package Components;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.KeyW;

import java.util.ResourceBundle;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class WorksPageActionsTest {
	@Test
	void insertDuplicateAndDeleteWorksRefusingEmptyAndExistingCodes() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		// One entry in each of the U, M and GW indexes, so the three combos below have an item at
		// index 0.
		for (CompsArchive.Idxs i : new CompsArchive.Idxs[] { CompsArchive.Idxs.U, CompsArchive.Idxs.M, CompsArchive.Idxs.GW })
			f.archive().addIfAbsent(i, new KeyR(1, "Uno"));
		WorkView view = (WorkView) f.show(ArchiveIf.DocType.Lavorazioni);
		String exists = Components_2.resources.getString("Code_exists");
		// W1 inserted, then refused as a second insert under the same code
		for (int attempt = 0; attempt < 2; attempt++) {
			f.press("Insert");
			ComponentsFixture.type(view, "m_code", "W1");
			ComponentsFixture.edt(() -> {
				for (String c : new String[] { "m_recordm_use", "m_recordm_macro", "m_recordm_group" })
					((JComboBox<?>) view.findTypedComponent(c)).setSelectedIndex(0);
				return null;
			});
			f.press("Update");
		}
		assertTrue(new KeyW("W1").isIn(f.archive()), f.messages.toString());
		// A refused Update leaves the view in editing, with the "Code_exists" message last.
		assertTrue(view.editing && f.messages.get(f.messages.size() - 1).contains(exists), f.messages.toString());
		f.press("Cancel");
		f.answer(ComponentsFixture.typing("W1"));
		f.press("Duplicate");
		assertTrue(f.messages.get(f.messages.size() - 1).contains(exists), f.messages.toString());
		// An empty code is refused with the library's "nullText" message.
		f.answer(ComponentsFixture.typing(""));
		f.press("Duplicate");
		String required = ResourceBundle.getBundle("com.mirivia.utils.Res").getString("nullText");
		assertTrue(f.messages.get(f.messages.size() - 1).contains(required), f.messages.toString());
		f.answer(ComponentsFixture.typing("W2"));
		f.press("Duplicate");
		assertTrue(new KeyW("W2").isIn(f.archive()), f.messages.toString());
		// Delete removes W2, the work on screen after the duplicate.
		f.press("Delete");
		assertFalse(new KeyW("W2").isIn(f.archive()), f.messages.toString());
		f.close();
	}
}
