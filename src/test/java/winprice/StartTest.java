package winprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;


/** The first start, as administrator, creates wp.db and opens the main window in demo mode */
class StartTest {
	@Test
	void firstStartCreatesDatabaseAndOpensMainWindow() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			List<String> titles = WinPriceFixture.edt(() -> {
				JTabbedPane tabs = WinPriceFixture.find(wp.app.getContentPane(), JTabbedPane.class).get(0);
				List<String> t = new ArrayList<>();
				for (int i = 0; i < tabs.getTabCount(); i++)
					t.add(tabs.getTitleAt(i));
				return t;
			});
			assertEquals(4, titles.size());
			assertTrue(wp.app.isShowing());
			assertFalse(wp.app.readOnly);
			assertTrue(Files.size(wp.appDir.resolve("wp.db")) > 0);
			assertTrue(wp.db().hasTable("PriceList"));
			assertFalse(wp.app.hasKey(WinPrice.RTKey.reductKey));
		}
	}
}
