package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Comps.ArchiveIf;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.Range;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordSeries;

import com.mirivia.swingEx.combo.SearchComboBox;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class ReplaceAccessoryTest {
	/**
	 * The child of ABCA1's first range: this is what the replacement has to change.
	 */
	private static String son(CompsArchive a) {
		return ((RecordAccessory) ((KeyA) new KeyA("ABCA1").findIdentical(a)).getRecord(a)).m_ranges.get(0).m_son;
	}

	@Test
	void replacedAccessoryIsReplacedWhereverItIsUsed() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		CompsArchive a = f.archive();
		new KeyS("ABCS1").set(a, new RecordSeries(), "Serie", true);
		// Three Ausiliare accessories, each in the series ABCS1; only ABCA1 uses another one,
		// ABCA2, as the child of its range.
		for (String id : new String[] { "ABCA1", "ABCA2", "ABCA3" }) {
			RecordAccessory r = new RecordAccessory();
			r.m_ranges = new ArrayList<>();
			if (id.equals("ABCA1")) {
				Range child = new Range();
				child.m_son = "ABCA2";
				r.m_ranges.add(child);
			}
			KeyA k = new KeyA(id);
			k.m_type = KeyA.AccType.Ausiliare;
			k.set(a, r, id, true);
			new KeyAS(id, "ABCS1").set(a, new RecordAccSeries(), null, true);
		}
		AccessoryView view = (AccessoryView) f.show(ArchiveIf.DocType.Accessori);
		ComponentsFixture.edt(() -> {
			// ABCA2 is the accessory replaced.
			view.selectItem((KeyA) new KeyA("ABCA2").findIdentical(a));
			return null;
		});
		f.answer(pane -> {
			SearchComboBox<?> options = ComponentsFixture.find(pane, SearchComboBox.class).get(0);
			options.setSelectedItem("ABCA3");
			// OK_OPTION confirms the choice of ABCA3 as the replacement.
			pane.setValue(JOptionPane.OK_OPTION);
		});
		f.press("Change_accx");
		assertEquals("ABCA3", son(a), f.messages.toString());
		f.close();
	}
}
