package winprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static winprice.WinPriceFixture.edt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import com.mirivia.swingEx.combo.SelectableItem;

import winprice.dao.PriceList;
import winprice.dao.TipoListino;

/** Issue 9, Listini tab: price lists with their type, import of a csv price list, exports */
class PriceListsTest {
	/** A csv price list as PriceDb.importCsv reads it: one price row, one optional, one colour link */
	static Path writeCsv(Path dir, String name, int idTL) throws Exception {
		int f = Price.Type.freeMlW.ordinal();
		List<String> row = new ArrayList<>(List.of("S1", "Battente", "F1", "1000", "1200"));
		row.addAll(Collections.nCopies(f, "10"));
		row.addAll(List.of("1,5", "1,6", "4/16/4", "0", "Finestra un'anta", "G1"));
		Path csv = dir.resolve(name + ".csv");
		Files.write(csv, List.of(String.join(";", row),
				"Maniglia;mq;2;0;1;0;0;0;0",
				"I;RAL9010;" + idTL), java.nio.charset.StandardCharsets.ISO_8859_1);
		return csv;
	}

	@Test
	void importTypeAndExport() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			PriceDb db = wp.db();
			TipoListino tl = new TipoListino("Alluminio");
			db.insert(tl);
			Path csv = writeCsv(wp.appDir, "PL2025", tl.idTL);
			PriceEstimationPanel panel = wp.tab(PriceEstimationPanel.class);
			edt(() -> {
				db.importFile(csv.toFile(), null, "csv");
				panel.refreshContent();
				return null;
			});
			PriceList pl = db.findPriceList("PL2025");
			assertEquals(1, db.typesOf(pl, "S1").size());
			assertEquals(1, db.pricesOf(db.typesOf(pl, "S1").get(0)).size());
			assertEquals("Maniglia", db.findWhere(Optionals.class, "pl=?", "PL2025").get(0).getDescription());
			assertEquals(1, panel.table.getRowCount());
			assertEquals("PL2025", panel.table.getValueAt(0, 1));

			// the type chosen in the table's combo
			edt(() -> {
				panel.table.setValueAt(new SelectableItem<>(tl.idTL, tl.toString()), 0, 4);
				panel.table.setValueAt(true, 0, 0);
				return null;
			});
			assertEquals(tl.idTL, db.findPriceList("PL2025").getIdTL());
			assertEquals("Alluminio", String.valueOf(panel.table.getValueAt(0, 4)));

			// export of the checked lists: wp.db.gz beside wp.db
			EClosure export = new EClosure(panel, panel);
			export.start();
			export.join();
			assertTrue(Files.size(wp.appDir.resolve("wp.db.gz")) > 0, wp.messages.toString());

			// export of the descriptions: wp.txt
			edt(() -> {
				for (JButton b : WinPriceFixture.find(panel, JButton.class))
					if (b.getText().equals(WinPrice.bundle.getString("Export")))
						b.doClick();
				return null;
			});
			String txt = Files.readString(wp.appDir.resolve("wp.txt"), java.nio.charset.Charset.defaultCharset());
			assertTrue(txt.contains("Finestra un'anta") && txt.contains("RAL9010") && txt.contains("Maniglia"), txt);
		}
	}

	@Test
	void importXmlPriceList() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			StringBuilder prices = new StringBuilder("<L>800</L><H>1000</H><uw_u>1,5</uw_u><uw_d>1,6</uw_d>");
			for (Price.Type t : java.util.EnumSet.range(Price.Type.totalCostWG, Price.Type.otherMl))
				prices.append('<').append(t.title).append(">20</").append(t.title).append('>');
			Path xml = wp.appDir.resolve("PLX.xml");
			Files.writeString(xml, "<listino date=\"01/03/25\"><tipologie><Serie>S2</Serie><Soluzione>Scorrevole</Soluzione>"
					+ "<Vetro>4/12/4</Vetro><Origine>F2</Origine><prezzi>" + prices + "</prezzi></tipologie>"
					+ "<intCol Color=\"RAL1013\"/><extCol Color=\"RAL7016\"/></listino>");
			PriceDb db = wp.db();
			edt(() -> { db.importFile(xml.toFile(), null, "xml"); return null; });
			PriceList pl = db.findPriceList("PLX");
			Type type = db.findType(pl, "F2", "S2").get();
			assertEquals("Scorrevole 4/12/4", type.solution + " " + type.glass);
			assertEquals(20.0, db.pricesOf(type).get(0).getValue(Price.Type.totalCost));
			assertEquals("RAL7016", db.colorsOf(winprice.dao.Colors.Sets.ExtColor).findFirst().get().toString());
		}
	}
}
