/*
 * Checks that DiscountValue.copyInto turns a variation loaded with only its old fields, which are
 * set by reflection, into a DiscountSection that keeps its name and amount.
 */
package Comps.Discount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirivia.swingEx.SwingTests;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Price variations of an older file, as "Variazioni" loads them into its table (Discount.showDialog → DiscountValue.copyInto) */
class DiscountValueTest {
	@Test
	void olderSeriesVariationKeepsItsAmount() {
		DiscountValue old = new DiscountValue();
		SwingTests.set(old, "m_name", "Listino 2019");
		SwingTests.set(old, "m_ss", List.of("S01"));
		SwingTests.set(old, "m_var", 12.5);
		List<Object> rows = new ArrayList<>();
		// copyInto appends one converted row to the given list for the old entry.
		DiscountValue.copyInto(rows, new ArrayList<>(List.of(old)));
		DiscountSection d = (DiscountSection) rows.get(0);
		assertEquals("Listino 2019", d.m_name);
		assertEquals(12.5, d.m_var);
	}
}
