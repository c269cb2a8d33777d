package Components;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyY;

import org.junit.jupiter.api.Test;

class AccessorySystemTest {
	@Test
	void newSystemFromTheAccessoriesTabRefusesBadAndExistingCodes() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		f.show(ArchiveIf.DocType.Accessori);
		// Answers are queued for the dialogs in the order they open; the two-letter code must be
		// refused and lower-case abc stored as ABC.
		f.answer(ComponentsFixture.typing("ab", "Sistema"));
		f.answer(p -> p.setValue(0));
		f.answer(ComponentsFixture.typing("abc", "Sistema ABC"));
		f.press("Nuovo_Sistema");
		assertTrue(new KeyY("ABC", "").isIn(f.archive()), f.messages.toString());
		String invalid = Components_2.resources.getString("Inserire_un_nome_sistema_valido");
		assertTrue(f.messages.stream().anyMatch(m -> m.contains(invalid)), f.messages.toString());
		// A second system with code ABC must be refused as already existing.
		f.answer(ComponentsFixture.typing("ABC", "Altro"));
		f.answer(p -> p.setValue(0));
		f.answer(p -> p.setValue(javax.swing.JOptionPane.CANCEL_OPTION));
		f.press("Nuovo_Sistema");
		String exists = Components_2.resources.getString("Code_exists");
		assertTrue(f.messages.stream().anyMatch(m -> m.contains(exists)), f.messages.toString());
		f.close();
	}
}
