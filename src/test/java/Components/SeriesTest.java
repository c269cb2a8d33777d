package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.RecordSeries;

import org.junit.jupiter.api.Test;

class SeriesTest {
	@Test
	void newSeriesFromTheDialogIsInTheArchive() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		SeriesView view = (SeriesView) f.show(ArchiveIf.DocType.Serie);
		f.answer(ComponentsFixture.typing("abc", "s1", "Sistema ABC"));
		f.press("Insert");
		assertTrue(view.editing, f.messages.toString());
		ComponentsFixture.type(view, "m_descrR", "Serie uno");
		ComponentsFixture.type(view, "m_recordm_values_" + RecordSeries.Values.barLen.ordinal(), "6500");
		f.press("Update");
		assertTrue(new KeyS("ABCS1").isIn(f.archive()), f.messages.toString());
		RecordSeries r = new RecordSeries();
		assertEquals("Serie uno", ((KeyS) new KeyS("ABCS1").findIdentical(f.archive())).update(f.archive(), r));
		assertEquals(6500., r.getValue(RecordSeries.Values.barLen));
		f.close();
	}
}
