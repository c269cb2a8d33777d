package com.mirivia.swingEx.table;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirivia.swingEx.apps.AppFrame;

class TableModelSbTest
{
	public static class Part implements TableData
	{
		String name;
		int qty;

		public Part() {}

		Part(String name, int qty)
		{
			this.name = name;
			this.qty = qty;
		}
	}

	private static AppFrame frame;

	@BeforeAll
	static void frame()
	{
		// The frame is made only when none exists, so noFrame clears only the frame this class
		// created.
		if (AppFrame.getInstance() == null)
			frame = new AppFrame("Test", null); // DataTable asks the application's frame for the saved column widths
	}

	@AfterAll
	static void noFrame() throws ReflectiveOperationException
	{
		if (frame == null)
			return;
		frame.dispose();
		// with no frame the core logs its errors instead of showing modal dialogs that would hold the other tests
		Field instance = AppFrame.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static TableModelSb<Part> model(Part... parts)
	{
		// The widths 80 and 40 place Name at header x 0–80 and Qty at x 80–120, so a click at x
		// 100 hits Qty and a click at x 10 hits Name.
		TableModelSb<Part> m = new TableModelSb<>(new ColumnSpec[] { new ColumnSpec("Name", 80, SwingConstants.LEFT),
				new ColumnSpec("Qty", 40, SwingConstants.RIGHT) }, Part.class);
		m.setRows(new ArrayList<>(Arrays.asList(parts)));
		return m;
	}

	private static List<String> names(TableModelSb<Part> m)
	{
		List<String> l = new ArrayList<>();
		m.getRows().forEach(p -> l.add(p.name));
		return l;
	}

	private static void clickHeader(DataTable t, int x)
	{
		JTableHeader h = t.getTableHeader();
		// A single left click at y 5, inside the header's height, dispatched straight to the
		// header so that no window has to be shown.
		h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void headerClickSortsUpThenDown()
	{
		TableModelSb<Part> m = model(new Part("nut", 10), new Part("bolt", 9), new Part(null, 2), new Part("axle", 100));
		DataTable t = new DataTable(m);

		clickHeader(t, 100); // the Qty column: numbers, not their text
		assertEquals(1, m.sortColumn);
		// Quantities 2, 9, 10, 100 give null, bolt, nut, axle. Compared as text ("10" < "100" <
		// "2" < "9"), the order would be nut, axle, null, bolt.
		assertEquals(Arrays.asList(null, "bolt", "nut", "axle"), names(m));
		clickHeader(t, 10); // Name: the null cell first
		assertEquals(Arrays.asList(null, "axle", "bolt", "nut"), names(m));
		clickHeader(t, 10); // again: descending, the null cell last
		assertEquals(Arrays.asList("nut", "bolt", "axle", null), names(m));
	}

	@Test
	void sortUsesTheKeysOfRenderableAndSortableValues()
	{
		class Keyed extends Part
		{
			Keyed(String name, int key)
			{
				super(name, key);
			}

			@Override
			public Object getValue(int col)
			{
				if (col == 1)
					return new SortableValue<>(name, 0, null);
				return new RenderableValue()
				{
					@Override
					public void render(javax.swing.table.TableCellRenderer tcr) {}

					@Override
					public Comparable getSortKey()
					{
						return qty;
					}
				};
			}
		}
		TableModelSb<Part> m = model(new Keyed("d", 1), new Keyed("a", 4), new Keyed("e", 3), new Keyed("c", 10), new Keyed("b", 2));
		m.sortColumn = 0;
		m.sortRows();
		// Column 0 sorts on the quantity key: 1, 2, 3, 4, 10 gives d, b, e, a, c. As text, key 10
		// would sort second.
		assertEquals(Arrays.asList("d", "b", "e", "a", "c"), names(m));
		m.sortColumn = 1;
		m.sortRows();
		// Column 1 sorts on the name held in the SortableValue.
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), names(m));
	}

	@Test
	void sortPutsRenderableValuesWithoutKeyFirst()
	{
		class Keyless extends Part
		{
			Keyless(String name)
			{
				super(name, 0);
			}

			@Override
			public Object getValue(int col)
			{
				return new RenderableValue()
				{
					@Override
					public void render(javax.swing.table.TableCellRenderer tcr) {}

					@Override
					public Comparable getSortKey()
					{
						return name;
					}
				};
			}
		}
		TableModelSb<Part> m = model(new Keyless("b"), new Keyless(null), new Keyless("a"), new Keyless(null));
		m.sortColumn = 0;
		m.sortRows();
		// Cells whose sort key is null come before every keyed cell, and the two nulls keep no
		// particular order against each other.
		assertEquals(Arrays.asList(null, null, "a", "b"), names(m));
	}

	@Test
	void sortKeepsItsContractWithManyEmptyCells()
	{
		Random r = new Random(523); // a pattern of empty cells on which TimSort checks the comparator
		// About a third of the 32 names are null. The rest are two-digit strings, so text order
		// equals numeric order.
		Part[] parts = new Part[32];
		for (int i = 0; i < parts.length; i++)
			parts[i] = new Part(r.nextInt(3) == 0 ? null : String.format("%02d", r.nextInt(50)), i);
		TableModelSb<Part> m = model(parts);
		m.sortColumn = 0;
		m.sortRows();
		List<String> sorted = names(m);
		// The expected order is the same list re-sorted with nulls first and the rest in natural
		// order.
		sorted.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
		assertEquals(sorted, names(m));
	}

	@Test
	void searchFindsTheFirstRowStartingWithTheText()
	{
		TableModelSb<Part> m = model(new Part("nut", 10), new Part("Bolt", 9), new Part("bolster", 2));
		// The combo's entries are the model's columns, so the selected index chooses the column
		// that is searched.
		m.searchCombo.setModel(new DefaultComboBoxModel<>(m.columns));
		m.searchCombo.setSelectedIndex(0);
		StringBuilder completion = new StringBuilder();

		// Row 1 "Bolt" comes before row 2 "bolster", so the first match wins. The completion
		// receives the whole cell text.
		assertEquals(1, m.searchField.complete("bol", completion), "case is ignored");
		assertEquals("Bolt", completion.toString());
		// No row starts with the text, so the result is -1. A null builder is accepted when no
		// completion is wanted.
		assertEquals(-1, m.searchField.complete("washer", null));
		m.searchCombo.setSelectedIndex(1);
		// Quantity 10 in row 0 reads as "1…"; row 2's quantity 2 does not match.
		assertEquals(0, m.searchField.complete("1", null), "searches the chosen column");
	}
}
