package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startsInDemoModeToTheMainWindowWithSixTabs() throws Exception {
		try (ComponentsFixture f = ComponentsFixture.start()) {
			assertTrue(f.app.isShowing(), "main window shown");
			assertTrue(f.app.demoMode, "no licence: demo mode");
			assertNotNull(f.archive());
			assertTrue(f.archive().isIndexEmpty(CompsArchive.Idxs.Sections));
			assertEquals(6, f.app.getItems().size());
			for (ArchiveIf.DocType t : ArchiveIf.DocType.values())
				assertTrue(f.show(t) != null);
		}
	}
}
