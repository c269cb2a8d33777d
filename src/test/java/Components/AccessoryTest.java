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
		new KeyY("ABC", "Sistema").isRegistered(f.archive());
		new KeyS("ABCS1").set(f.archive(), new RecordSeries(), "Serie", true);
		AccessoryView view = (AccessoryView) f.show(ArchiveIf.DocType.Accessori);
		f.press("Insert");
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
		f.press("Update");
		RecordAccessory r = new RecordAccessory();
		assertEquals("Maniglia", ((KeyA) new KeyA("ABCA1").findIdentical(f.archive())).update(f.archive(), r), f.messages.toString());
		assertTrue(new KeyAS("ABCA1").findFirst2(f.archive()) != null);
		f.close();
	}
}
