/*
 * Exercises the annotation-mapped database layer on a fresh SQLite file per test: open connects
 * and runs the schema script, close closes the connection. Part covers a generated key and the
 * stored forms of enum, Point, LocalDate and a double array; Color is a TableData row with a
 * hidden generated key for DbTableModel; Shade has a key of two columns. The tests cover insert,
 * lookups, update, removal and upsert, IN lists filled from List arguments, the error for an
 * unknown driver, a DbDescription round trip, and a table model that writes cell edits and row
 * removals to the database.
 */
package com.mirivia.dbLib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirivia.swingEx.table.Column;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;

class DbTableTest
{
	public enum Kind { screw, nut, bolt }

	@DbMapping(name = "parts")
	public static class Part
	{
		/**
		 * insert writes the generated key back into this field, as the first test asserts.
		 */
		@Column(key = Column.Key.generated)
		int id;
		String name;
		double price;
		Kind kind;
		Point pos;
		LocalDate since;
		/**
		 * Stored in the column vals; the empty default keeps a part without sizes from holding
		 * null.
		 */
		@Column(name = "vals", process = Column.Process.doubleArr)
		double[] sizes = {};

		public Part() {}

		Part(String name, double price, Kind kind, Point pos, LocalDate since)
		{
			this.name = name;
			this.price = price;
			this.kind = kind;
			this.pos = pos;
			this.since = since;
		}
	}

	/** a row as the tables of WinPrice have it: hidden key, visible columns */
	public static class Color implements TableData
	{
		/**
		 * Hidden, so the model's two ColumnSpecs map to code and surcharge: column 1 is surcharge.
		 */
		@Column(key = Column.Key.generated, hidden = true)
		int id;
		String code;
		double surcharge;

		public Color() {}

		Color(String code, double surcharge)
		{
			this.code = code;
			this.surcharge = surcharge;
		}
	}

	/** a key of two columns, the first hidden from the table, as in WinPrice's Colors */
	@DbMapping(name = "shades")
	public static class Shade
	{
		/**
		 * The key columns are given to findById in declaration order, kind first (passed as its
		 * ordinal) and then code.
		 */
		@Column(key = Column.Key.key, hidden = true)
		Kind kind;
		@Column(key = Column.Key.key)
		String code;
		String descr;

		public Shade() {}

		Shade(Kind kind, String code, String descr)
		{
			this.kind = kind;
			this.code = code;
			this.descr = descr;
		}
	}

	/**
	 * A new temporary folder per test, so each test starts from an empty database file.
	 */
	@TempDir
	Path dir;
	DbConnection db;

	@BeforeEach
	void open() throws Exception
	{
		db = new DbConnection();
		db.connect2("jdbc:sqlite:" + new File(dir.toFile(), "parts.db"), "org.sqlite.JDBC", false);
		db.executeScript("com/mirivia/dbLib/parts.sql"); // :auto, :double, :binary as the driver names them
	}

	@AfterEach
	void close()
	{
		db.close();
	}

	@Test
	void insertFindUpdateDelete() throws Exception
	{
		Part a = new Part("nut M6", 0.25, Kind.nut, new Point(3, 4), LocalDate.of(2024, 5, 17));
		Part b = new Part("bolt M6", 1.5, Kind.bolt, new Point(-1, 7), LocalDate.of(2023, 1, 2));
		b.sizes = new double[] { 8, 40 };
		db.insert(a);
		db.insert(b);
		// Keys are positive and increase with each insert.
		assertTrue(a.id > 0 && b.id > a.id, "the generated keys are set in the objects");

		Part found = db.findById(Part.class, b.id).orElseThrow();
		assertEquals("bolt M6", found.name);
		assertEquals(1.5, found.price);
		assertEquals(Kind.bolt, found.kind);
		assertEquals(new Point(-1, 7), found.pos);
		assertEquals(LocalDate.of(2023, 1, 2), found.since);
		assertArrayEquals(new double[] { 8, 40 }, found.sizes);

		a.price = 0.3;
		a.kind = Kind.screw;
		assertTrue(db.update(a));
		// After the update a costs 0.3 and b 1.5, so only a is below 1.0, now with kind screw.
		List<Part> cheap = db.findWhere(Part.class, "price < ?", 1.0);
		assertEquals(1, cheap.size());
		assertEquals(Kind.screw, cheap.get(0).kind);
		assertEquals("bolt M6", db.findById(Part.class, b.id).orElseThrow().name, "update touches only its row");

		// After removing a, only b remains in the table.
		db.remove(a);
		assertFalse(db.findById(Part.class, a.id).isPresent());
		assertEquals(1, db.findAll(Part.class).size());
		assertTrue(db.exists(b));
	}

	@Test
	void listArgumentsFillTheirOwnInClauses() throws Exception
	{
		Part a = new Part("nut M6", 0.25, Kind.nut, null, LocalDate.of(2024, 5, 17)); // no position: stored as 0,0
		Part b = new Part("bolt M6", 1.5, Kind.bolt, new Point(1, 2), LocalDate.of(2023, 1, 2));
		db.insert(a);
		db.insert(b);
		assertEquals(new Point(0, 0), db.findById(Part.class, a.id).orElseThrow().pos);
		// as PriceDb.optionalsFor: "kind IN(?)" with the list of kinds
		List<Part> found = db.findWhere(Part.class, "kind IN(?) AND name IN(?)", List.of(Kind.nut.ordinal(), Kind.bolt.ordinal()), List.of("bolt M6", "nut M8"));
		assertEquals(1, found.size());
		assertEquals("bolt M6", found.get(0).name);
		assertTrue(db.findWhere(Part.class, "kind IN(?)", List.of()).isEmpty(), "an empty list matches nothing");
	}

	@Test
	void keyOfTwoColumnsIsFoundInItsOrder() throws Exception
	{
		// Two shades share the code and differ only in kind, so the lookup must use both key
		// columns to return "white" and not "bianco".
		db.insert(new Shade(Kind.nut, "RAL 9010", "bianco"));
		db.insert(new Shade(Kind.bolt, "RAL 9010", "white"));
		// as PriceDb looks up Colors: findById(Colors.class, set.ordinal(), name)
		assertEquals("white", db.findById(Shade.class, Kind.bolt.ordinal(), "RAL 9010").map(s -> s.descr).orElse(null));
	}

	@Test
	void driverOtherThanTheKnownOnesIsAnSqlError()
	{
		// a setting that names a driver for which the connection has no SQL
		assertThrows(java.sql.SQLException.class, () -> new DbConnection().connect2(
				"jdbc:sqlite:" + new File(dir.toFile(), "other.db"), "org.example.Driver", false));
	}

	@Test
	void descriptionWithoutItalianEntryReadsBackWithoutOne()
	{
		// as the "descr" columns store a description entered only in English
		DbDescription d = new DbDescription();
		d.put("en", "window");
		// With only an "en" entry the round trip keeps it and getDefault gives null.
		DbDescription back = DbDescription.deserialize(d.serialize());
		assertEquals("window", back.get("en"));
		assertNull(back.getDefault());
	}

	@Test
	void upsertInsertsThenUpdates()
	{
		Part a = new Part("washer", 0.1, Kind.nut, new Point(), LocalDate.of(2020, 2, 29));
		// The first upsert inserts, the second updates the same row: one row remains, with the new
		// name.
		assertTrue(db.upsert(a));
		a.name = "washer 8";
		assertTrue(db.upsert(a));
		List<Part> all = db.findAll(Part.class);
		assertEquals(1, all.size());
		assertEquals("washer 8", all.get(0).name);
	}

	@Test
	void tableModelEditsAndDeletesRows() throws Exception
	{
		db.insert(new Color("RAL 9010", 0));
		db.insert(new Color("RAL 7016", 12.5));
		DbTableModel<Color> m = new DbTableModel<>(db, new ColumnSpec[] { new ColumnSpec("Code", 80, SwingConstants.LEFT),
				new ColumnSpec("Surcharge", 60, SwingConstants.RIGHT) }, Color.class);
		// Called before the model is read.
		m.onEditStart(false);
		assertEquals(2, m.getRowCount());
		// Row order is not assumed; the index of RAL 7016 is looked up.
		int row = m.getRow(0).code.equals("RAL 7016") ? 0 : 1;

		// The edit is written to the database at once; the other row keeps surcharge 0.
		m.setValueAt(15.0, row, 1);
		assertEquals(15.0, db.findWhere(Color.class, "code = ?", "RAL 7016").get(0).surcharge, "the edited cell is written");
		assertEquals(0.0, db.findWhere(Color.class, "code = ?", "RAL 9010").get(0).surcharge);
		// Removing the row also deletes it from the database, leaving only RAL 9010.
		m.removeRow(row);
		assertEquals(1, m.getRowCount());
		assertEquals(1, db.findAll(Color.class).size());
		assertEquals("RAL 9010", db.findAll(Color.class).get(0).code);
	}
}
