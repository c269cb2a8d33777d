package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeyY;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordSeries;

import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class AccessoryTest {
	@Test
	void accessoryInsertedAndLinkedToASeries() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		// System ABC and series ABCS1 exist beforehand, so the combo and the series table can
		// offer them.
		new KeyY("ABC", "Sistema").isRegistered(f.archive());
		new KeyS("ABCS1").set(f.archive(), new RecordSeries(), "Serie", true);
		AccessoryView view = (AccessoryView) f.show(ArchiveIf.DocType.Accessori);
		f.press("Insert");
		new KeyA("ABCA0").set(f.archive(), new RecordAccessory(), "Vite", true);
		// Components are changed on the event thread, as Swing requires.
		ComponentsFixture.edt(() -> {
			JComboBox<?> system = view.findTypedComponent("m_system");
			system.setSelectedItem("ABC");
			((JComboBox<?>) view.findTypedComponent("m_idm_type")).setSelectedItem(KeyA.AccType.Ausiliare);
			// the series the user picks in the series table's add dialog
			for (DataTable t : ComponentsFixture.find(view.getItems().get(0), DataTable.class))
				if (t.getModel() instanceof SeriesTableModel)
					((SeriesTableModel) t.getModel()).getRows().add(new TableData.Wrapper<>("ABCS1"));
			return null;
		});
		ComponentsFixture.type(view, "m_code", "A1");
		ComponentsFixture.type(view, "m_descrR", "Maniglia");
		// a row of the ranges' table, added from its header through its form, with a code of the accessories
		ComponentsFixture.edt(() -> { view.tabbedPane.setSelectedIndex(2); return null; });
		f.answer(p -> {
			ComponentsFixture.find(p, JComboBox.class).get(0).setSelectedItem("ABCA0");
			// The typed values match the expected row: L1, L2, H1, H2, then the quantity.
			ComponentsFixture.typing("1", "2", "3", "4", "2").accept(p);
		});
		ComponentsFixture.addRow(view, "m_recordm_ranges");
		assertEquals("Codice=ABCA0 Quantit\u00e0=2 L1=1.0 L2=2.0 H1=3.0 H2=4.0", ComponentsFixture.firstRow(view, "m_recordm_ranges"), f.messages.toString());
		f.press("Update");
		RecordAccessory r = new RecordAccessory();
		// The stored code is the system followed by the typed code: ABC plus A1 gives ABCA1.
		assertEquals("Maniglia", ((KeyA) new KeyA("ABCA1").findIdentical(f.archive())).update(f.archive(), r), f.messages.toString());
		// The link to the series is stored as a KeyAS entry.
		assertTrue(new KeyAS("ABCA1").findFirst2(f.archive()) != null);
		assertEquals("ABCA0", r.m_ranges.get(0).m_son);
		assertEquals(2, r.m_ranges.get(0).m_howMany);
		assertEquals(3., r.m_ranges.get(0).m_hFrom);
		f.close();
	}
}
