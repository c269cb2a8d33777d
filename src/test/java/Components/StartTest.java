package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;

import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void firstStartAsksForTheDataFolderThenShowsTheMainWindowWithSixTabs() throws Exception {
		try (ComponentsFixture f = ComponentsFixture.start()) {
			assertTrue(f.app.isShowing(), "main window shown");
			// the folder typed in the first start's prompt holds the archive and is kept for the next starts
			assertEquals(f.dataRoot.toString(), Preferences.userRoot().get("WinAid", null), f.messages.toString());
			assertTrue(f.archive().getStorage().description().startsWith(f.dataRoot.toString()));
			// A first start makes an archive with no sections.
			assertTrue(f.archive().isIndexEmpty(CompsArchive.Idxs.Sections));
			// The views are listed in DocType ordinal order, one for each of the six tabs.
			List<Class<?>> views = List.of(SectionPanel.class, AccessoryView.class, SeriesView.class, WorkView.class,
					CEView.class, FinishEditor.class);
			for (ArchiveIf.DocType t : ArchiveIf.DocType.values())
				assertEquals(views.get(t.ordinal()), f.show(t).getClass());
		}
	}
}
