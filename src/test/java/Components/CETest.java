package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Itt;
import Comps.compsarchive.KeyCE;
import Comps.compsarchive.KeyCEST;
import Comps.compsarchive.KeyR;
import Comps.compsarchive.RecordCE;

import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class CETest {
	@Test
	void ceTestPieceWithItsTestsTypesAndSeries() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		// The norm combo below picks index 0, so a norm must be in the archive before the view is
		// shown.
		f.archive().addIfAbsent(CompsArchive.Idxs.Nor, new KeyR(1, "EN 14351"));
		CEView view = (CEView) f.show(ArchiveIf.DocType.CE);
		f.press("Insert");
		ComponentsFixture.type(view, "m_code", "CE1");
		ComponentsFixture.type(view, "descr_0", "Provino uno");
		ComponentsFixture.edt(() -> {
			// the rows the user adds in the tables' dialogs: a test, a typology and a series
			CEMain page = (CEMain) view.getItems().get(0);
			((JComboBox<?>) view.findTypedComponent("m_recordm_norm")).setSelectedIndex(0);
			// Each table gets one row of its own model's kind. Update must store the test row in
			// the record and the series and type pair as a KeyCEST.
			for (DataTable t : ComponentsFixture.find(page, DataTable.class)) {
				TableModelSb<TableData> m = (TableModelSb<TableData>) t.getModel();
				if (m instanceof CEMain.SeriesModel)
					m.getRows().add(new TableData.Wrapper<>("ABCS1"));
				else if (m instanceof CEMain.TypeModel)
					m.getRows().add(page.new TypeData("Finestra.xml"));
				else if (m instanceof CEMain.ItemModel) {
					Itt test = new Itt();
					m.getRows().add(test);
				}
			}
			// The models are filled on the EDT; edt needs a value, so null is returned.
			return null;
		});
		f.press("Update");
		assertTrue(new KeyCE("CE1").isIn(f.archive()), f.messages.toString());
		RecordCE r = new RecordCE();
		((KeyCE) new KeyCE("CE1").findIdentical(f.archive())).update(f.archive(), r);
		// One Itt row was added, so exactly one must be stored.
		assertEquals(1, r.m_itt.size());
		assertTrue(new KeyCEST("ABCS1", "Finestra.xml", "CE1").isIn(f.archive()));
		f.close();
	}
}
