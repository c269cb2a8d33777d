package Components;

import static Components.ComponentsFixture.edt;
import static Components.ComponentsFixture.find;
import static Components.ComponentsFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import Comps.ArchiveIf;
import Comps.Discount.Discount;
import Comps.Discount.DiscountAccessory;
import Comps.Discount.DiscountSection;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyAF;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.RecordAF;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordSeries;

import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableModelSb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The prices menu (Variazioni) of the main window, on the profiles and accessories views */
@Timeout(60)
class PricesTest {
	private ComponentsFixture f;
	private CompsArchive a;

	@BeforeEach
	void start() throws Exception {
		f = CompsSeed.start();
		a = f.archive();
	}

	@AfterEach
	void close() throws Exception {
		f.close();
	}

	/**
	 * Walks the items until getValue matches, leaving the combo on that item; the error gives the
	 * item count when nothing matches.
	 */
	private static void select(SearchComboBox<?> combo, Object value) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			combo.setSelectedIndex(i);
			if (value.equals(combo.getValue()))
				return;
		}
		throw new AssertionError(value + " not offered: " + combo.getItemCount());
	}

	/** "Cambia prezzi" on the view of the type: the user adds the discount in its dialog and confirms */
	private void changePrices(ArchiveIf.DocType type, Discount discount) throws Exception {
		f.show(type);
		// The answer is registered before the menu opens the modal dialog, which would otherwise
		// block the test.
		f.answerDialog(d -> {
			((TableModelSb<Discount>) find(d, JTable.class).get(0).getModel()).getRows().add(discount);
			d.getRootPane().getDefaultButton().doClick();
		});
		f.menu("Variazioni", "Cambia_prezzi");
	}

	@Test
	void discountEditorChangesTheProfileAndAccessoryPrices() throws Exception {
		DiscountSection series = new DiscountSection();
		set(series, "m_ss", new ArrayList<>(List.of(CompsSeed.SERIES)));
		set(series, "m_vars", new double[] { 10, 0, 0 });
		// With the seed's price 10 on list 1, the first value 10 gives 9 per kg, 10 less 10%.
		changePrices(ArchiveIf.DocType.Profili, series);
		assertEquals(9, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Kg), 1e-9, f.messages.toString());
		assertEquals(18, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Ml), 1e-9);
		DiscountAccessory classes = new DiscountAccessory();
		set(classes, "m_vars", new double[] { 10, 0, 0 });
		// The discount covers only the class groups set here; the accessory's own m_classC makes
		// sure it is among them.
		BitSet groups = new BitSet();
		groups.set(CompsSeed.accessory(a).m_classC);
		set(classes, "m_groups", groups);
		changePrices(ArchiveIf.DocType.Accessori, classes);
		assertEquals(9, CompsSeed.accessory(a).m_price[0], 1e-9, f.messages.toString());
		// The record under KeyAF of the accessory changes with the accessory.
		assertEquals(10.8, ((RecordAF) a.iterate(new KeyAF(CompsSeed.ACCESSORY)).next().getRecord(a)).m_price[0], 1e-9);
	}

	@Test
	void updateDiscountsSetsTheSeriesProfilesDiscounts() throws Exception {
		// a series that comes in after the start built the views
		new KeyS("DOMS2").set(a, new RecordSeries(), "Serie due", true);
		new KeyPS(CompsSeed.PROFILE, "DOMS2").isRegistered(a);
		pickProfile();
		f.answer(p -> {
			DataPanel form = (DataPanel) p.getMessage();
			select(form.findTypedComponent("series"), "DOMS2");
			((JTextComponent) form.findTypedComponent("m_discounts")).setText("15%");
		});
		// The answer above fills the form this menu item opens: series DOMS2 and a discount of
		// 15%.
		f.menu("Variazioni", "Aggiorna_sconti");
		// the profile on screen keeps them when the user leaves the tab
		f.show(ArchiveIf.DocType.Accessori);
		assertEquals(15, CompsSeed.profile(a).m_discount[0], 1e-9, f.messages.toString());
	}

	/** Shows the profiles' tab with the seed's profile picked in its list */
	private void pickProfile() throws Exception {
		ItemEditorPanel view = f.show(ArchiveIf.DocType.Profili);
		edt(() -> { view.selectItem((KeyP) new KeyP(CompsSeed.PROFILE).findIdentical(a)); return null; });
	}

	@Test
	void copyPriceListCopiesListOneIntoTheChosenList() throws Exception {
		pickProfile();
		// Index 2 of the list combo is the target list; list 1's price 10 is then found in list
		// index 2 of both the profile and the accessory.
		f.answer(p -> ((SearchComboBox<?>) p.getMessage()).setSelectedIndex(2));
		f.menu("Variazioni", "TransferP");
		assertEquals(10, CompsSeed.profile(a).getCommercialValue(2, RecordSection.Commercials.Kg), 1e-9);
		assertEquals(10, CompsSeed.accessory(a).m_price[2], 1e-9);
	}

	@Test
	void clearPriceListZeroesTheCurrentList() throws Exception {
		pickProfile();
		// Only the current list, index 0, is zeroed, for the accessory and the profile alike.
		f.menu("Variazioni", "ClearP");
		assertEquals(0, CompsSeed.accessory(a).m_price[0], 1e-9);
		assertEquals(0, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Ml), 1e-9);
	}

	@Test
	void pricesExportedAsTextAreImportedBack() throws Exception {
		f.show(ArchiveIf.DocType.Profili);
		f.menu("Variazioni", "EsportaP");
		// The export goes beside the archive: its storage description followed by "pr.txt".
		Path text = Path.of(a.getStorage().description() + "pr.txt");
		List<String> lines = Files.readAllLines(text);
		// Five exported lines.
		assertEquals(5, lines.size(), lines.toString());
		// the accessory's price list 1 goes from 10 to 11
		Files.write(text, lines.stream().map(l -> l.startsWith("A$;DOM;A01;") ? "A$;DOM;A01;11;0;0" : l)
				.collect(Collectors.toList()));
		f.menu("Variazioni", "ImportaP");
		assertEquals(11, CompsSeed.accessory(a).m_price[0], 1e-9);
		// The profile line was left as exported, so the import leaves its price at 10.
		assertEquals(10, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Kg), 1e-9);
	}

	@Test
	void classAssignmentSetsTheListedAccessoriesClasses() throws Exception {
		f.show(ArchiveIf.DocType.Accessori);
		// Each prompt takes one answer, so one is registered before each menu item.
		f.answer(p -> select((SearchComboBox<?>) p.getMessage(), 1));
		f.menu("Variazioni", "ClasseT");
		f.answer(p -> select((SearchComboBox<?>) p.getMessage(), 1));
		f.menu("Variazioni", "ClasseC");
		assertEquals(1, CompsSeed.accessory(a).m_classT);
		assertEquals(1, CompsSeed.accessory(a).m_classC);
	}
}
