package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.RecordSeries;

import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SeriesTest {
	@Test
	void newSeriesFromTheDialogIsInTheArchive() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		SeriesView view = (SeriesView) f.show(ArchiveIf.DocType.Serie);
		// The Insert prompt takes "abc", "s1" and the system name; "abc" and "s1" give the key
		// ABCS1 checked after the restart.
		f.answer(ComponentsFixture.typing("abc", "s1", "Sistema ABC"));
		f.press("Insert");
		assertTrue(view.editing, f.messages.toString());
		ComponentsFixture.type(view, "m_descrR", "Serie uno");
		// The field's name ends with the ordinal of barLen among the series' values.
		ComponentsFixture.type(view, "m_recordm_values_" + RecordSeries.Values.barLen.ordinal(), "6500");
		// the second page's tables: a row added from each header, through its form
		ComponentsFixture.edt(() -> { view.tabbedPane.setSelectedIndex(1); return null; });
		// The range form's five values in order: 1 to L1, 2 to L2, 3 to H1, 4 to H2 and 5 to
		// Valore, as the row checked below shows.
		f.answer(ComponentsFixture.typing("1", "2", "3", "4", "5"));
		ComponentsFixture.addRow(view, "m_recordm_ranges");
		f.answer(p -> {
			// the profile the user picks in the profiles' add dialog
			((TableModelSb<TableData>) ComponentsFixture.find(p, DataTable.class).get(0).getModel()).getRows().add(new TableData.Wrapper<>("ABCP1"));
			ComponentsFixture.typing("1.8").accept(p);
		});
		ComponentsFixture.addRow(view, "m_recordm_ufs");
		assertEquals("Valore=5.0 L1=1.0 L2=2.0 H1=3.0 H2=4.0", ComponentsFixture.firstRow(view, "m_recordm_ranges"), f.messages.toString());
		f.press("Update");
		f.save();
		// After the restart the series is read back from the saved archive: Valore 5 is m_hcr and
		// L2 2 is m_lTo.
		f = f.restart();
		assertTrue(new KeyS("ABCS1").isIn(f.archive()), f.messages.toString());
		RecordSeries r = new RecordSeries();
		assertEquals("Serie uno", ((KeyS) new KeyS("ABCS1").findIdentical(f.archive())).update(f.archive(), r));
		assertEquals(6500., r.getValue(RecordSeries.Values.barLen));
		assertEquals(5., r.m_ranges.get(0).m_hcr);
		assertEquals(2., r.m_ranges.get(0).m_lTo);
		assertEquals(Arrays.asList("ABCP1"), r.m_ufs.get(0).sections);
		assertEquals(1.8, r.m_ufs.get(0).uf);
		f.close();
	}
}
