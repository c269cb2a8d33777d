package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordSeries;

import com.mirivia.utils.ResourceHandler;

import org.junit.jupiter.api.Test;

class CopyPasteTest {
	private static RecordAccessory record(CompsArchive a, String id) {
		return (RecordAccessory) ((KeyA) new KeyA(id).findIdentical(a)).getRecord(a);
	}

	private static void select(ItemEditorPanel view, CompsArchive a, String id) throws Exception {
		ComponentsFixture.edt(() -> {
			view.selectItem((KeyA) new KeyA(id).findIdentical(a));
			// Copy and paste act on the page shown. Both accessories show tab 2, so the copied
			// page is the one pasted.
			view.tabbedPane.setSelectedIndex(2);
			return null;
		});
	}

	@Test
	void aPageCopiedFromOneAccessoryIsPastedIntoAnother() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		CompsArchive a = f.archive();
		new KeyS("ABCS1").set(a, new RecordSeries(), "Serie", true);
		for (String id : new String[] { "ABCA1", "ABCA2" }) {
			RecordAccessory r = new RecordAccessory();
			// 50 and 1 differ, so the assertion tells a paste from no paste.
			r.m_confezione = id.equals("ABCA1") ? 50 : 1;
			KeyA k = new KeyA(id);
			// Auxiliary, so the accessories need no macros.
			k.m_type = KeyA.AccType.Ausiliare;
			k.set(a, r, id, true);
			new KeyAS(id, "ABCS1").set(a, new RecordAccSeries(), null, true);
		}
		ItemEditorPanel view = f.show(ArchiveIf.DocType.Accessori);
		select(view, a, "ABCA1");
		f.press(ResourceHandler.String.BTN_COPY.toString());
		select(view, a, "ABCA2");
		f.press(ResourceHandler.String.BTN_PASTE.toString());
		// The paste only fills the form; Update stores it, or ABCA2 keeps 1.
		f.press("Update");
		assertEquals(50., record(a, "ABCA2").m_confezione, f.messages.toString());
		f.close();
	}
}
