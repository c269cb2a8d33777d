package winprice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static winprice.WinPriceFixture.edt;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import winprice.dao.Colors;
import winprice.dao.Series;
import winprice.dao.TcClient;
import winprice.dao.TlColors;

/**
 * Reload: clients, discount classes, discounts and colours from an external database (PriceDb.loadDb
 * with the connection and queries of common.xml), on an SQLite file the test makes. Reload is offered with a
 * full key only: the test calls the code behind the gate.
 */
class ReloadTest {
	@Test
	void reloadFromExternalDb() throws Exception {
		WinPriceFixture wp = WinPriceFixture.start();
		Path ext = wp.home.resolve("gestionale.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + ext); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE Clienti (cod TEXT, nome TEXT, ind TEXT, citta TEXT, prov TEXT, tel TEXT, classe INT, agente TEXT, x TEXT, y TEXT, note TEXT)");
			s.execute("INSERT INTO Clienti VALUES ('C1', 'Rossi', 'Via Roma 1', 'Torino', 'TO', '', 1, 'A1', '', '', 'buon cliente')");
			s.execute("CREATE TABLE Trasporti (tl INT, cod TEXT, perc INT, costo REAL, pag TEXT)");
			s.execute("INSERT INTO Trasporti VALUES (1, 'C1', 1, 3.5, 'RB 60')");
			s.execute("CREATE TABLE Classi (descr TEXT, id INT)");
			s.execute("INSERT INTO Classi VALUES ('Rivenditori', 1)");
			s.execute("CREATE TABLE Sconti (serie TEXT, classe INT, s1 REAL, s2 REAL)");
			s.execute("INSERT INTO Sconti VALUES ('S1  ', 1, 30, 5)");
			s.execute("CREATE TABLE Colori (col TEXT, gruppo INT, tl INT)");
			s.execute("INSERT INTO Colori VALUES ('RAL9010', 1, 2)");
		}
		try {
			edt(() -> {
				wp.db().insert(new Series("S1"));
				com.mirivia.utils.Parameters p = wp.app.getStore(true);
				p.put("DbArgs", "jdbc:sqlite:" + ext);
				p.put("Driver", "org.sqlite.JDBC");
				p.put("ClientQuery", "SELECT * FROM Clienti");
				p.put("ClientQueryIn", "SELECT * FROM Trasporti");
				p.put("LevelQuery", "SELECT descr, id FROM Classi");
				p.put("DiscountQuery2", "SELECT * FROM Sconti");
				p.put("ColorQuery", "SELECT * FROM Colori");
				wp.app.saveStores(true);
				return null;
			});
		} catch (Throwable t) {
			wp.close();
			throw t;
		}
		try (WinPriceFixture again = wp.restart()) {
			PriceDb db = again.db();
			edt(() -> { db.loadDb(again.app.getStore(true)); return null; });
			Client c = db.findClient("C1").get();
			assertEquals("Rossi Torino 1 A1 buon cliente", c.name + " " + c.city + " " + c.discountClass + " " + c.agent + " " + c.notes,
					again.messages.toString());
			TcClient tc = db.findAll(TcClient.class).get(0);
			assertEquals("1 C1 true 3.5 RB 60", tc.idTL + " " + tc.client + " " + tc.perc + " " + tc.transport + " " + tc.pay);
			assertEquals("Rivenditori", db.discountClassDescr(1));
			assertArrayEquals(new double[] {30, 5, 0}, db.discountsBySeries("S1").get(1));
			assertEquals("RAL9010", db.colorsOf(Colors.Sets.ExtColor).findFirst().get().toString());
			assertEquals(2, db.findAll(TlColors.class).get(0).idTL);
		}
	}
}
