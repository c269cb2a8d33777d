package winprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static winprice.WinPriceFixture.edt;
import static winprice.WinPriceFixture.find;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import winprice.dao.PriceList;

/**
 * Updates from the preferences' MaintenancePanel: price lists updated from the server (MergeTask → PriceDb.process over wprep/wp.db.gz)
 * and images from wprep/img.zip (WinPrice.process); the server is stubs/serve.sh over stubs/server
 */
class UpdateTest {
	@Test
	void priceListsAndImagesFromServer() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process server = new ProcessBuilder("stubs/serve.sh", String.valueOf(port)).inheritIO().start();
		String base = "http://127.0.0.1:" + port;
		for (int i = 0; i < 50; i++) {
			try {
				new URL(base + "/wprep/img.zip").openStream().close();
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		try (WinPriceFixture wp = WinPriceFixture.start(base)) {
			// the start's upgrade check reads the server's upgrade list
			assertFalse(wp.messages.toString().contains(ResourceBundle.getBundle("com.mirivia.utils.Res").getString("Invalid_Manifest")), wp.messages.toString());
			wp.answerDialog(d -> {
				MaintenancePanel p = find(d, MaintenancePanel.class).get(0);
				WinPriceFixture.setText(p, "m_remoteServer", base);
				WinPriceFixture.click(d, SettingsTest.RES.getString("Save"));
				WinPriceFixture.click(p, WinPrice.bundle.getString("UpdatePL"));
				WinPriceFixture.click(p, WinPrice.bundle.getString("UpdateImg"));
				d.setVisible(false);
			});
			edt(() -> { WinPriceFixture.click(wp.app.getContentPane(), WinPrice.bundle.getString("PREFERENZE")); return null; });
			File img = new File(wp.appDir.toFile(), "img/ALUS1/F1.png"), dxf = new File(wp.appDir.toFile(), "dxf/ALUS1/F1/F1.dxf");
			PriceList pl = null;
			for (int i = 0; i < 100 && (pl == null || !img.exists() || !dxf.exists()); i++) {
				Thread.sleep(100);
				pl = edt(() -> wp.db().findPriceList("PL2025"));
			}
			assertTrue(pl != null, wp.messages.toString());
			assertEquals(1, wp.db().typesOf(pl, "ALUS1").size());
			assertEquals("RAL9010", wp.db().colorsOf(winprice.dao.Colors.Sets.IntColor).findFirst().get().toString());
			assertTrue(wp.app.getBackupFile().resolve("update.log").exists());
			assertTrue(img.exists() && dxf.exists(), wp.messages.toString());

			// a second update replaces the price lists the user ticks
			wp.answer(p -> find((java.awt.Container) p.getMessage(), javax.swing.JCheckBox.class).get(0).setSelected(true));
			wp.answerDialog(d -> {
				MaintenancePanel p = find(d, MaintenancePanel.class).get(0);
				WinPriceFixture.setText(p, "m_remoteServer", base);
				WinPriceFixture.click(p, WinPrice.bundle.getString("UpdatePL"));
				d.setVisible(false);
			});
			int before = wp.messages.size();
			edt(() -> { WinPriceFixture.click(wp.app.getContentPane(), WinPrice.bundle.getString("PREFERENZE")); return null; });
			for (int i = 0; i < 100 && wp.messages.size() < before + 2; i++)
				Thread.sleep(100);
			Thread.sleep(500);
			assertEquals(List.of(WinPrice.bundle.getString("PREFERENZE"), WinPrice.bundle.getString("UpdatePL")), wp.messages.subList(before, wp.messages.size()));
			assertEquals(1, edt(() -> wp.db().typesOf(wp.db().findPriceList("PL2025"), "ALUS1")).size(), wp.messages.toString());
			assertEquals(1, edt(() -> wp.db().findAll(Optionals.class)).size());

			// an estimate with its type, printed in Italian: the series' code after its system, the descriptions of the list
			EstimationPanel panel = wp.tab(EstimationPanel.class);
			edt(() -> {
				wp.languageCombo().setSelectedItem("it");
				return null;
			});
			EstimateData.newEstimate(wp, panel, EstimateData.newClient(panel, "Rossi"), false);
			edt(() -> { panel.getCurrent().get().insertType(wp.db().findType(wp.db().findPriceList("PL2025"), "F1", "ALUS1").get()); return null; });
			String html = PrintTest.printToHtml(wp);
			assertTrue(html.contains(">S1<") && html.contains("Finestra un'anta") && html.contains("Serie alluminio") && !html.contains("null"), html);

			// at the next start, a price list on the server newer than the last update is announced
			assertTrue(wp.appDir.resolve("update.log").toFile().setLastModified(1000));
			try (WinPriceFixture again = wp.restart()) {
				assertTrue(again.messages.toString().contains(WinPrice.bundle.getString("PLToUpdate")), again.messages.toString());
			}
		} finally {
			server.destroy();
		}
	}
}
