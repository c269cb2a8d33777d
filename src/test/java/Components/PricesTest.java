package Components;

import static Components.ComponentsFixture.edt;
import static Components.ComponentsFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import Comps.ArchiveIf;
import Comps.Discount.DiscountAccessory;
import Comps.Discount.DiscountSection;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.RecordSection;

import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.TableModelSb;

import java.lang.reflect.Field;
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

	private static void select(SearchComboBox<?> combo, Object value) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			combo.setSelectedIndex(i);
			if (value.equals(combo.getValue()))
				return;
		}
		throw new AssertionError(value + " not offered: " + combo.getItemCount());
	}

	@Test
	void discountEditorChangesTheProfilePrices() throws Exception {
		f.show(ArchiveIf.DocType.Profili);
		CompsSeed.onDialog(d -> {
			TableModelSb<DiscountSection> rows = (TableModelSb<DiscountSection>) find(d, JTable.class).get(0).getModel();
			DiscountSection ten = new DiscountSection();
			set(ten, "m_ss", new ArrayList<>(List.of(CompsSeed.SERIES)));
			set(ten, "m_vars", new double[] { 10, 0, 0 });
			rows.getRows().add(ten);
			d.getRootPane().getDefaultButton().doClick();
		});
		edt(() -> { new Components2Closure4(f.app, "").actionPerformed(null); return null; });
		assertEquals(9, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Kg), 1e-9);
		assertEquals(18, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Ml), 1e-9);
	}

	@Test
	void accessoryDiscountChangesTheAccessoryAndFinishPrices() throws Exception {
		ItemEditorPanel view = f.show(ArchiveIf.DocType.Accessori);
		DiscountAccessory ten = new DiscountAccessory();
		set(ten, "m_vars", new double[] { 10, 0, 0 });
		BitSet classes = new BitSet();
		classes.set(CompsSeed.accessory(a).m_classC);
		set(ten, "m_groups", classes);
		edt(() -> { view.applyDiscounts(List.of(), List.of(ten)); return null; });
		assertEquals(9, CompsSeed.accessory(a).m_price[0], 1e-9);
		assertEquals(10.8, ((Comps.compsarchive.RecordAF) a.iterate(new Comps.compsarchive.KeyAF(CompsSeed.ACCESSORY)).next().getRecord(a)).m_price[0], 1e-9);
	}

	@Test
	void updateDiscountsSetsTheSeriesProfilesDiscounts() throws Exception {
		f.show(ArchiveIf.DocType.Profili);
		f.answer(p -> {
			DataPanel form = (DataPanel) p.getMessage();
			select(form.findTypedComponent("series"), CompsSeed.SERIES);
			((JTextComponent) form.findTypedComponent("m_discounts")).setText("15%");
		});
		edt(() -> { new Components2Closure15(f.app, "").actionPerformed(null); return null; });
		assertEquals(15, CompsSeed.profile(a).m_discount[0], 1e-9);
	}

	@Test
	void copyPriceListCopiesListOneIntoTheChosenList() throws Exception {
		f.show(ArchiveIf.DocType.Finiture);
		f.answer(p -> ((SearchComboBox<?>) p.getMessage()).setSelectedIndex(2));
		edt(() -> { new Components2Closure17(f.app, "").actionPerformed(null); return null; });
		assertEquals(10, CompsSeed.profile(a).getCommercialValue(2, RecordSection.Commercials.Kg), 1e-9);
		assertEquals(10, CompsSeed.accessory(a).m_price[2], 1e-9);
	}

	@Test
	void clearPriceListZeroesTheCurrentList() throws Exception {
		f.show(ArchiveIf.DocType.Finiture);
		edt(() -> { new Components2Closure18(f.app, "").actionPerformed(null); return null; });
		assertEquals(0, CompsSeed.accessory(a).m_price[0], 1e-9);
		assertEquals(0, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Ml), 1e-9);
	}

	@Test
	void pricesExportedAsTextAreImportedBack() throws Exception {
		f.show(ArchiveIf.DocType.Finiture);
		edt(() -> { new Components2Closure20(f.app, "").actionPerformed(null); return null; });
		Path text = Path.of(a.getStorage().description() + "pr.txt");
		List<String> lines = Files.readAllLines(text);
		assertEquals(5, lines.size(), lines.toString());
		// the accessory's price list 1 goes from 10 to 11
		Files.write(text, lines.stream().map(l -> l.startsWith("A$;DOM;A01;") ? "A$;DOM;A01;11;0;0" : l)
				.collect(Collectors.toList()));
		edt(() -> { new Components2Closure19(f.app, "").actionPerformed(null); return null; });
		assertEquals(11, CompsSeed.accessory(a).m_price[0], 1e-9);
		assertEquals(10, CompsSeed.profile(a).getCommercialValue(0, RecordSection.Commercials.Kg), 1e-9);
	}

	@Test
	void classAssignmentSetsTheListedAccessoriesClasses() throws Exception {
		f.show(ArchiveIf.DocType.Accessori);
		f.answer(p -> select((SearchComboBox<?>) p.getMessage(), 1));
		edt(() -> { new Components2Closure(f.app, "").actionPerformed(null); return null; });
		f.answer(p -> select((SearchComboBox<?>) p.getMessage(), 1));
		edt(() -> { new Components2Closure2(f.app, "").actionPerformed(null); return null; });
		assertEquals(1, CompsSeed.accessory(a).m_classT);
		assertEquals(1, CompsSeed.accessory(a).m_classC);
	}

	static void set(Object o, String name, Object value) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
				// declared higher up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException(name);
	}
}
