package winprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static winprice.WinPriceFixture.edt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.junit.jupiter.api.Test;

import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.utils.Utils;

import winprice.dao.OpSeries;
import winprice.dao.PriceList;
import winprice.dao.TipoListino;

/** The Listini tab: price lists with their type, import of a csv or xml price list, exports */
class PriceListsTest {
	/** A csv price list as PriceDb.importCsv reads it: one price row, one optional with its price for the series, one colour link */
	static Path writeCsv(Path dir, String name, int idTL) throws Exception {
		int f = Price.Type.freeMlW.ordinal();
		List<String> row = new ArrayList<>(List.of("S1", "Battente", "F1", "1000", "1200"));
		row.addAll(Collections.nCopies(f, "10"));
		row.addAll(List.of("1,5", "1,6", "4/16/4", "0", "Finestra un'anta", "G1"));
		Path csv = dir.resolve(name + ".csv");
		Files.write(csv, List.of(String.join(";", row),
				"Maniglia;mq;2;0;1;0;0;0;0",
				"Maniglia;S1;3;S",
				"I;RAL9010;" + idTL), java.nio.charset.StandardCharsets.ISO_8859_1);
		return csv;
	}

	/** Presses the tab's Import button and picks the file in its chooser */
	static void importFile(WinPriceFixture wp, PriceEstimationPanel panel, Path file) throws Exception {
		EstimateData.approveNextChooser(wp, file.toFile());
		edt(() -> {
			WinPriceFixture.click(panel, WinPrice.bundle.getString("Import"));
			return null;
		});
	}

	@Test
	void importTypeAndExport() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			PriceDb db = wp.db();
			TipoListino tl = new TipoListino("Alluminio");
			db.insert(tl);
			Path csv = writeCsv(wp.appDir, "PL2025", tl.idTL);
			PriceEstimationPanel panel = wp.tab(PriceEstimationPanel.class);
			// in another language than Italian, as on a machine whose locale is English
			edt(() -> {
				wp.languageCombo().setSelectedItem("en");
				return null;
			});
			importFile(wp, panel, csv);
			PriceList pl = db.findPriceList("PL2025");
			assertEquals(1, db.typesOf(pl, "S1").size());
			assertEquals(1, db.pricesOf(db.typesOf(pl, "S1").get(0)).size());
			Optionals handle = db.findWhere(Optionals.class, "pl=?", "PL2025").get(0);
			assertEquals("Maniglia", handle.getDescription());
			OpSeries price = db.findOne(OpSeries.class, "code=?", handle.getCode()).get();
			assertEquals("S1 3.0", price.series + " " + price.value, wp.messages.toString());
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
			edt(() -> {
				WinPriceFixture.click(panel, WinPrice.bundle.getString("ExpPL"));
				return null;
			});
			Path gz = wp.appDir.resolve("wp.db.gz");
			for (int i = 0; i < 100 && !(Files.exists(gz) && Files.size(gz) > 0); i++)
				Thread.sleep(100);
			assertTrue(Files.size(gz) > 0, wp.messages.toString());

			// export of the descriptions: wp.txt
			edt(() -> {
				WinPriceFixture.click(panel, WinPrice.bundle.getString("Export"));
				return null;
			});
			String txt = Files.readString(wp.appDir.resolve("wp.txt"), java.nio.charset.Charset.defaultCharset());
			assertTrue(txt.contains("Finestra un'anta") && txt.contains("RAL9010") && txt.contains("Maniglia"), txt);
		}
	}

	@Test
	void xmlPriceListImportedAgainReplacesItsPricesAndDate() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			PriceEstimationPanel panel = wp.tab(PriceEstimationPanel.class);
			Path xml = wp.appDir.resolve("PLX.xml");
			for (int month = 3; month <= 4; month++) {
				StringBuilder prices = new StringBuilder("<L>800</L><H>1000</H><uw_u>1,5</uw_u><uw_d>1,6</uw_d>");
				for (Price.Type t : java.util.EnumSet.range(Price.Type.totalCostWG, Price.Type.otherMl))
					prices.append('<').append(t.title).append('>').append(month * 10).append("</").append(t.title).append('>');
				Files.writeString(xml, "<listino date=\"" + Utils.formatShortDate(LocalDate.of(2025, month, 1)) + "\"><tipologie>"
						+ "<Serie>S2</Serie><Soluzione>Scorrevole</Soluzione><Vetro>4/12/4</Vetro><Origine>F2</Origine><prezzi>" + prices
						+ "</prezzi></tipologie><intCol Color=\"RAL1013\"/><extCol Color=\"RAL7016\"/></listino>");
				importFile(wp, panel, xml);
				PriceList pl = wp.db().findPriceList("PLX");
				Type type = wp.db().findType(pl, "F2", "S2").get();
				assertEquals(LocalDate.of(2025, month, 1), pl.getDate());
				assertEquals("Scorrevole 4/12/4", type.solution + " " + type.glass);
				assertEquals(List.of(month * 10.), wp.db().pricesOf(type).stream().map(p -> p.getValue(Price.Type.totalCost)).collect(java.util.stream.Collectors.toList()),
						wp.messages.toString());
			}
			assertEquals("RAL7016", wp.db().colorsOf(winprice.dao.Colors.Sets.ExtColor).findFirst().get().toString());
			// imported again from a csv, it takes the csv's date
			importFile(wp, panel, writeCsv(wp.appDir, "PLX", 1));
			assertEquals(LocalDate.now(), wp.db().findPriceList("PLX").getDate());
		}
	}
}
