package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordSeries;

import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

class ProfileTest {
	@Test
	@Disabled("the profile constraint tables ArchiveIf.indexTable and the Use kind tables are empty in the sources")
	void profileInsertedWithItsGeometryAndSeriesComesBackAfterSave() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		new KeyS("ABCS1").set(f.archive(), new RecordSeries(), "Serie", true);
		SectionPanel view = (SectionPanel) f.show(ArchiveIf.DocType.Profili);
		f.press("Insert");
		ComponentsFixture.edt(() -> {
			JComboBox<?> system = view.findTypedComponent("m_system");
			for (int i = 0; i < system.getItemCount(); i++)
				if ("ABC".equals(((ListItem<?>) system.getItemAt(i)).value))
					system.setSelectedIndex(i);
			((CheckList<?>) view.findTypedComponent("m_idm_pos")).setItemSelected(0, true);
			for (CheckList<?> kinds : ComponentsFixture.find(view.getItems().get(0), CheckList.class))
				if (kinds.getModel().getSize() == ArchiveIf.Kind.values().length)
					kinds.setItemSelected(ArchiveIf.Kind.Normal.ordinal(), true);
			// the series the user picks in the series table's add dialog
			DataTable series = ComponentsFixture.find(view.getItems().get(0), DataTable.class).get(0);
			((SeriesTableModel) series.getModel()).getRows().add(new TableData.Wrapper<>("ABCS1"));
			// and the use it picks in the use table's
			DataTable uses = ComponentsFixture.find(view.getItems().get(0), DataTable.class).get(1);
			((TableModelSb<TableData>) uses.getModel()).getRows().add(new TableData.Wrapper<>(ArchiveIf.Use.Frame));
			return null;
		});
		ComponentsFixture.type(view, "m_code", "P1");
		ComponentsFixture.type(view, "m_descrR", "Telaio");
		ComponentsFixture.type(view, "m_recordm_peso", "1.25");
		f.press("Update");
		assertTrue(new KeyP("ABCP1").isIn(f.archive()), f.messages.toString());
		f.save();
		f = f.restart();
		RecordSection r = new RecordSection();
		assertEquals("Telaio", ((KeyP) new KeyP("ABCP1").findIdentical(f.archive())).update(f.archive(), r));
		assertEquals(1.25, r.m_peso);
		assertTrue(new KeyPS("ABCP1", "ABCS1").findIdentical(f.archive()) != null);
		assertTrue(new KeyU("ABCP1", ArchiveIf.Use.Frame).findIdentical(f.archive()) != null);
		f.close();
	}
}
