package winprice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static winprice.WinPriceFixture.edt;
import static winprice.WinPriceFixture.find;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import winprice.dao.DiscountClass;
import winprice.dao.Series;

/** The Serie tab: the series, their description and discount tiers per discount class, copied to another series */
class SeriesTest {
	@Test
	void discountTiersPerClassAndCopy() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			PriceDb db = wp.db();
			db.insert(new Series("S1"));
			db.insert(new Series("S2"));
			db.insert(new DiscountClass(0, "Rivenditori"));
			db.insert(new DiscountClass(1, "Privati"));
			SeriesPanel panel = wp.tab(SeriesPanel.class);
			@SuppressWarnings("unchecked")
			JList<Series> list = find(panel, JList.class).get(0);
			JTable table = find(panel, JTable.class).get(0);
			wp.answer(p -> ((JComboBox<?>) p.getMessage()).setSelectedIndex(1));
			edt(() -> {
				panel.commit(false);
				list.setSelectedIndex(0);
				find(panel, JTextArea.class).get(0).setText("Serie uno");
				table.setValueAt(10.0, 1, 1);
				table.setValueAt(5.0, 1, 2);
				for (JButton b : find(panel, JButton.class))
					b.doClick();
				return null;
			});
			assertEquals("Privati", table.getValueAt(1, 0));
			assertEquals("Serie uno", db.findSeries("S1").get().getDescription());
			assertArrayEquals(new double[] {10, 5, 0}, db.discountsBySeries("S1").get(1));
			assertArrayEquals(new double[] {10, 5, 0}, db.discountsBySeries("S2").get(1));
			assertArrayEquals(new double[] {0, 0, 0}, db.discountsBySeries("S2").get(0));
			assertEquals(List.of("()", "---", "S1", "S2"), db.seriesChoices(false).collect(Collectors.toList()));
		}
	}
}
