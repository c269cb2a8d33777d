package winprice;

import static org.junit.jupiter.api.Assertions.*;
import static winprice.WinPriceFixture.edt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mirivia.storage.StorageFactory;
import com.mirivia.storage.StorageItem;

/**
 * Export of one estimate and of the whole archive to zip, import on an empty folder, order export to XML
 * (issue 10). Export and import sit behind the licence gate (checkKey, demo mode here): the tests run the
 * steps of EstimationPanel.access$600 / access$700 behind it with the program's classes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportTest {
	static WinPriceFixture fx;
	static EstimationPanel panel;
	static StorageItem file;
	static File one, archive;

	@BeforeAll
	static void start() throws Exception {
		fx = WinPriceFixture.start();
		EstimateData.importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
		EstimateData.newClient(fx, panel, "Bianchi");
		Client c = EstimateData.newClient(fx, panel, "Rossi");
		file = EstimateData.newEstimate(fx, panel, c, false);
		EstimateData.insertItem(fx, panel, "F1", 1200, 1400);
		edt(() -> {
			EstimateData.tabMenu(panel.pages, "SaveAction");
			return null;
		});
		one = fx.home.resolve("one.zip").toFile();
		archive = fx.home.resolve("archive.zip").toFile();
	}

	@AfterAll
	static void stop() throws Exception {
		fx.close();
	}

	@Test
	@Order(1)
	void orderOfTheVariantIsWrittenAsXml() throws Exception {
		edt(() -> {
			for (javax.swing.AbstractButton b : WinPriceFixture.find(panel.getCurrent().get(), javax.swing.AbstractButton.class))
				if (b.getIcon() == WinPrice.iconExportArchive)
					b.doClick();
			return null;
		});
		String xml = new String(Files.readAllBytes(fx.appDir.resolve("doc/" + panel.getCurrent().get().getDocument().instances.get(0))), "UTF-8");
		assertTrue(xml.contains("<Order") && xml.contains("Name=\"F1\"") && xml.contains("WidthR=\"1500\"") && xml.contains("Maniglia"), xml);
	}

	@Test
	@Order(2)
	void oneEstimateAndTheWholeArchiveGoToZip() throws Exception {
		StorageFactory factory = new StorageFactory(null, true);
		// one estimate (access$600 with its file)
		Estimation e = Estimation.load(file);
		e.check();
		ExportSupport support = new ExportSupport();
		support.client = fx.app.m_name;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(one))) {
			zip.putNextEntry(new ZipEntry("archive.wpe"));
			factory.writeObject(support, zip, false);
			zip.putNextEntry(e.getZipEntry());
			factory.writeObject(e, zip, false);
		}
		// the archive (access$600 without a file): the estimates since the last export, then the clients
		HashMap<String, ZipOutputStream> streams = new HashMap<>();
		streams.put("---", new ZipOutputStream(new FileOutputStream(archive)));
		ArrayList<Estimation> done = Estimation.exportSince(LocalDate.now().minusDays(1), streams);
		support.clients = fx.db().queryClients(null);
		streams.get("---").putNextEntry(new ZipEntry("archive.wpe"));
		factory.writeObject(support, streams.get("---"), true);
		streams.get("---").close();
		assertEquals(1, done.size());
		for (File z : new File[] {one, archive})
			try (ZipFile zf = new ZipFile(z)) {
				assertNotNull(zf.getEntry("archive.wpe"));
				assertNotNull(zf.getEntry(e.getZipEntry().getName()), z.getName());
			}
	}

	/** The steps of access$700 on an exported zip */
	static List<Estimation> importZip(File z, Client chosen) throws Exception {
		StorageFactory factory = new StorageFactory(null, true);
		ExportSupport support = null;
		List<Estimation> estimations = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(z))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (entry.getName().equals("archive.wpe")) {
					support = (ExportSupport) factory.readObject(in, false);
					continue;
				}
				Estimation e = (Estimation) factory.readObject(in, false);
				String[] parts = entry.getName().split("/");
				e.initImport(parts[1], parts[0], LocalDate.now());
				estimations.add(e);
			}
		}
		ExportSupport s = support;
		edt(() -> {
			if (s.clients == null) {
				if (chosen != null)
					fx.answer(p -> WinPriceFixture.find((java.awt.Container) p.getMessage(), javax.swing.JComboBox.class).get(0).setSelectedItem(chosen));
				for (Estimation e : estimations)
					e.assignTo(panel.chooseClient(e), false, false);
			} else {
				for (Client c : s.clients)
					fx.db().upsert(c);
				for (Estimation e : estimations)
					e.findClient().ifPresent(c -> e.assignTo(c, true, false));
				fx.db().saveDiscounts(s.discountClasses, s.discounts);
			}
			return null;
		});
		return estimations;
	}

	@Test
	@Order(3)
	void importOnAnEmptyFolder() throws Exception {
		String code = Estimation.load(file).client;
		fx.close();
		fx = WinPriceFixture.start();
		EstimateData.importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
		// one estimate of a client this folder lacks: the user picks one
		Client other = EstimateData.newClient(fx, panel, "Verdi");
		importZip(one, other);
		assertTrue(Estimation.createFile(other.code, file.getName()).exists());
		// the archive brings its clients
		importZip(archive, null);
		assertEquals("Rossi", fx.db().findClient(code).get().name);
		Estimation e = Estimation.load(Estimation.createFile(code, file.getName()));
		assertEquals(225., e.instances.get(0).items.get(0).price.getValue(Price.Type.totalCost));
	}
}
