package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyF;
import Comps.compsarchive.RecordFinish;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class LanguageTest {
	private static String description(ComponentsFixture f) {
		return ((KeyF) new KeyF("F1").findIdentical(f.archive())).update(f.archive(), new RecordFinish());
	}

	@Test
	void aNewLanguageFromTheToolbarKeepsItsOwnDescriptions() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		FinishEditor view = (FinishEditor) f.show(ArchiveIf.DocType.Finiture);
		f.press("Insert");
		ComponentsFixture.type(view, "m_code", "F1");
		ComponentsFixture.type(view, "m_descrR", "Bianco");
		f.press("Update");
		// The language in use before adding, kept to switch back to.
		Object italian = f.app.languageCombo.getSelectedItem();
		// Queued before the click, so the add-language dialog gets "en".
		f.answer(ComponentsFixture.typing("en"));
		Components_2 app = f.app;
		ComponentsFixture.edt(() -> {
			// The button is found by its action's class and clicked.
			for (AbstractButton b : ComponentsFixture.find(app.getContentPane(), AbstractButton.class))
				if (b.getAction() instanceof AddLanguageAction)
					b.doClick();
			return null;
		});
		assertEquals("en", f.app.languageCombo.getSelectedItem(), f.messages.toString());
		// The new language starts with no description for F1.
		assertEquals("", description(f), "a new language has no descriptions yet");
		ComponentsFixture.type(view, "m_descrR", "White");
		f.press("Update");
		JComboBox<Object> languages = f.app.languageCombo;
		// Switching the combo back must bring back the Italian description.
		ComponentsFixture.edt(() -> { languages.setSelectedItem(italian); return null; });
		assertEquals("Bianco", description(f));
		// The archive is switched directly, so the English text is read without the combo.
		f.archive().setLanguage("en", false);
		assertEquals("White", description(f));
		f.close();
	}
}
