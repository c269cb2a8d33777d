package winprice;

import static org.junit.jupiter.api.Assertions.*;
import static winprice.WinPriceFixture.edt;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mirivia.storage.StorageItem;

/**
 * Export of one estimate and of the whole archive to zip, import on an empty folder, order export to XML.
 * Export and import sit behind the licence gate (checkKey, demo mode here): the tests call the code behind it,
 * EstimationPanel.export and importArchive.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportTest {
	/**
	 * Shared across the ordered tests: one is the single-estimate zip that Order 3 imports.
	 */
	static WinPriceFixture fx;
	static EstimationPanel panel;
	static StorageItem file;
	static File one;

	@BeforeAll
	static void start() throws Exception {
		fx = WinPriceFixture.start();
		EstimateData.importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
		EstimateData.newClient(panel, "Bianchi");
		Client c = EstimateData.newClient(panel, "Rossi");
		file = EstimateData.newEstimate(fx, panel, c, false);
		EstimateData.insertItem(fx, panel, "F1", 1200, 1400);
		edt(() -> {
			EstimateData.tabMenu(panel.pages, "SaveAction");
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		fx.close();
	}

	@Test
	@Order(1)
	void orderOfTheVariantIsWrittenAsXml() throws Exception {
		edt(() -> {
			EstimateData.press(panel.getCurrent().get(), WinPrice.iconExportArchive);
			return null;
		});
		// The order is written under doc/, named after the variant.
		String xml = new String(Files.readAllBytes(fx.appDir.resolve("doc/" + panel.getCurrent().get().getDocument().instances.get(0))), "UTF-8");
		// WidthR is the grid width used for pricing, 1500, not the 1200 entered.
		assertTrue(xml.contains("<Order") && xml.contains("Name=\"F1\"") && xml.contains("WidthR=\"1500\"") && xml.contains("Maniglia"), xml);
	}

	@Test
	@Order(2)
	void oneEstimateAndTheWholeArchiveGoToZip() throws Exception {
		// Set before exporting, so the export runs with the switch on.
		fx.app.m_bExportO = true;
		edt(() -> {
			EstimationPanel.export(panel, file);
			EstimationPanel.export(panel, null);
			return null;
		});
		String entry = Estimation.load(file).getZipEntry().getName();
		one = new File(fx.app.getExportDir(), file.getName() + ".zip");
		for (File z : new File[] {one, new File(fx.app.getExportDir(), fx.app.m_name + "-archive.zip")})
			try (ZipFile zf = new ZipFile(z)) {
				assertNotNull(zf.getEntry("archive.wpe"), z.getName());
				assertNotNull(zf.getEntry(entry), z.getName());
			}
	}

	@Test
	@Order(3)
	void importOnAnEmptyFolder() throws Exception {
		// A fresh program and folder, with no client Rossi.
		fx.close();
		fx = WinPriceFixture.start();
		EstimateData.importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
		// one estimate of a client this folder lacks: the program says so, then the user picks a client
		Client other = EstimateData.newClient(panel, "Verdi");
		// The answers are registered in the order the import shows its dialogs: the chooser, the
		// message about the missing client, then the choice of client.
		EstimateData.approveNextChooser(fx, one);
		// Dismisses the message unchanged.
		fx.answer(p -> { });
		fx.answer(p -> WinPriceFixture.find((java.awt.Container) p.getMessage(), javax.swing.JComboBox.class).get(0).setSelectedItem(other));
		edt(() -> {
			EstimationPanel.importArchive(panel);
			return null;
		});
		// The imported estimate is filed under the chosen client, with its price kept.
		Estimation e = Estimation.load(Estimation.createFile(other.code, file.getName()));
		assertEquals(other.code, e.client);
		assertEquals(225., e.instances.get(0).items.get(0).price.getValue(Price.Type.totalCost));
	}
}
