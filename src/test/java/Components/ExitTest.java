package Components;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.compsarchive.KeyF;
import Comps.compsarchive.RecordFinish;

import com.mirivia.swingEx.checklist.RadioList;

import java.awt.Color;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class ExitTest {
	/**
	 * Picks the given entry in the exit dialog's radio list, then OK.
	 */
	private static Consumer<JOptionPane> choose(int option) {
		return pane -> {
			ComponentsFixture.find(pane, RadioList.class).get(0).select(option);
			pane.setValue(JOptionPane.OK_OPTION);
		};
	}

	/**
	 * Adds a finish, answers the exit dialog with the option, and requires canClose to agree. The
	 * restart then shows what that option left on disk.
	 */
	private static ComponentsFixture exitWith(ComponentsFixture f, int option, String finish) throws Exception {
		f.unlock();
		new KeyF(finish, Color.red, (byte) 7).set(f.archive(), new RecordFinish(), finish, true);
		f.answer(choose(option));
		assertTrue(ComponentsFixture.edt(() -> f.app.canClose()), f.messages.toString());
		return f.restart();
	}

	@Test
	void exitDialogSavesCompactsOrLeavesTheArchive() throws Exception {
		// Option 0 saves, 2 leaves the archive unsaved, 1 compacts.
		ComponentsFixture f = exitWith(ComponentsFixture.start(), 0, "SAVED");
		assertTrue(new KeyF("SAVED").isIn(f.archive()), f.messages.toString());
		f = exitWith(f, 2, "NOTSAVED");
		assertFalse(new KeyF("NOTSAVED").isIn(f.archive()));
		f = exitWith(f, 1, "COMPACTED");
		assertTrue(new KeyF("COMPACTED").isIn(f.archive()));
		// Compacting keeps the entry saved two exits earlier.
		assertTrue(new KeyF("SAVED").isIn(f.archive()));
		f.close();
	}
}
