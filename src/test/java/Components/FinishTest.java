package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.WinAidApp;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.RecordFinish;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class FinishTest {
	@Test
	void finishInsertedInTheChosenPriceList() throws Exception {
		// Starts as Admin rather than the default Guest.
		ComponentsFixture f = ComponentsFixture.start(WinAidApp.Role.Admin);
		f.unlock();
		FinishEditor view = (FinishEditor) f.show(ArchiveIf.DocType.Finiture);
		Components_2 app = f.app;
		ComponentsFixture.edt(() -> {
			// The price-list combo is the one with 10 entries. Index 1 picks list 1, as the
			// currPrice check confirms.
			for (JComboBox<?> c : ComponentsFixture.find(app.getContentPane(), JComboBox.class))
				if (c.getItemCount() == 10)
					c.setSelectedIndex(1);
			return null;
		});
		assertEquals(1, f.app.currPrice);
		f.press("Insert");
		int before = f.messages.size();
		f.press("Update");
		// A refused update keeps the editor in editing mode and adds a program message.
		assertTrue(view.editing, "an empty code is refused");
		assertTrue(f.messages.size() > before, "with the program's message");
		ComponentsFixture.type(view, "m_code", "RAL9010");
		ComponentsFixture.type(view, "m_descrR", "Bianco");
		ComponentsFixture.type(view, "m_recordm_priceKg", "4.5");
		f.press("Update");
		assertFalse(view.editing, f.messages.toString());
		RecordFinish r = new RecordFinish();
		assertEquals("Bianco", ((KeyF) new KeyF("RAL9010").findIdentical(f.archive())).update(f.archive(), r));
		// The price goes to the chosen list 1 only, and list 0 stays 0.
		assertEquals(4.5, r.m_priceKg[1]);
		assertEquals(0., r.m_priceKg[0]);
		f.close();
	}
}
