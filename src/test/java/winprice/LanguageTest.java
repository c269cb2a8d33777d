package winprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static winprice.WinPriceFixture.edt;
import static winprice.WinPriceFixture.find;

import javax.swing.JComboBox;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

import com.mirivia.swingEx.table.DataTable;

import winprice.dao.Colors;

/** The language combo (it, fr, en) switches the descriptions the program shows */
class LanguageTest {
	@Test
	void languageComboSwitchesDescriptions() throws Exception {
		try (WinPriceFixture wp = WinPriceFixture.start()) {
			Colors white = new Colors("RAL9010", Colors.Sets.IntColor);
			white.description.put("it", "Bianco");
			white.description.put("fr", "Blanc");
			white.description.put("en", "White");
			wp.db().insert(white);
			ColorsPanel panel = wp.tab(ColorsPanel.class);
			TableModel model = find(panel, DataTable.class).get(0).getModel();
			JComboBox<?> combo = wp.languageCombo();
			StringBuilder shown = new StringBuilder();
			for (String lang : new String[] {"fr", "it", "en"})
				edt(() -> {
					combo.setSelectedItem(lang);
					return shown.append(wp.app.getLanguage()).append('=').append(model.getValueAt(0, 1)).append(' ');
				});
			assertEquals("fr=Blanc it=Bianco en=White ", shown.toString());
		}
	}
}
