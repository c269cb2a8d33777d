package winprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static winprice.WinPriceFixture.edt;
import static winprice.WinPriceFixture.find;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableModelSb;

import winprice.dao.Colors;
import winprice.dao.TipoListino;
import winprice.dao.TlColors;

/** The Colore tab: the colours of each set, their descriptions and their links to price-list types */
class ColorsTest {
	@Test
	void colourSetsAndTypeLinks() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			PriceDb db = wp.db();
			TipoListino tl = new TipoListino("Legno");
			db.insert(tl);
			// One colour and one type link for each set, coded "C" plus the set's code, e.g. "CE"
			// for ExtColor.
			for (Colors.Sets set : Colors.Sets.values()) {
				db.insert(new Colors("C" + set.code, set));
				db.insert(new TlColors(tl.idTL, "C" + set.code, set));
			}
			ColorsPanel panel = wp.tab(ColorsPanel.class);
			// The panel holds one table per set, in the enum's order, before any other table, so a
			// set's ordinal indexes its table.
			List<DataTable> tables = find(panel, DataTable.class);
			edt(() -> {
				panel.commit(false);
				// the description cell, editable with a full key (the test calls the code behind the gate)
				tables.get(1).getModel().setValueAt("Bianco", 0, 1);
				return null;
			});
			for (Colors.Sets set : Colors.Sets.values()) {
				// Each set's table shows only its own colour: one row whose first cell is that
				// colour's code.
				TableModelSb<?> model = (TableModelSb<?>) tables.get(set.ordinal()).getModel();
				assertEquals(1, model.getRowCount());
				assertEquals("C" + set.code, model.getValueAt(0, 0).toString());
			}
			// The description typed into row 0 of table 1 must be stored against "CE" of ExtColor.
			assertEquals("Bianco", db.colorDescription("CE", Colors.Sets.ExtColor));
			// CE is linked to the type of this price list, so it is the only choice offered.
			assertEquals(List.of("CE"), db.colorChoices(Colors.Sets.ExtColor, new winprice.dao.PriceList("P", tl.idTL), false)
					.map(c -> c.value).collect(java.util.stream.Collectors.toList()));
		}
	}
}
