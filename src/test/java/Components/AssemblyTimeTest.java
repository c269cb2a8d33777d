package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Comps.ArchiveIf;
import Comps.Scheme.Schemes;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.KeyA;
import Comps.compsarchive.KeyAH;
import Comps.compsarchive.KeyAS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.RecordAccSeries;
import Comps.compsarchive.RecordAccessory;
import Comps.compsarchive.RecordSeries;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class AssemblyTimeTest {
	/**
	 * Looks the key up in the archive and reads the assembly time from its record.
	 */
	private static double time(CompsArchive a, String id) {
		return ((RecordAccessory) ((KeyA) new KeyA(id).findIdentical(a)).getRecord(a)).m_montaggio;
	}

	@Test
	void assemblyTimeOfAMacroGoesToTheAccessoriesAssembledWithIt() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		Schemes casement = new Schemes();
		casement.m_id = "Anta";
		f.app.schemeArchive.getSchemes().add(casement);
		CompsArchive a = f.archive();
		new KeyS("ABCS1").set(a, new RecordSeries(), "Serie", true);
		for (String id : new String[] { "ABCA1", "ABCA2" }) {
			new KeyA(id).set(a, new RecordAccessory(), id, true);
			new KeyAS(id, "ABCS1").set(a, new RecordAccSeries(), null, true);
		}
		// Only ABCA1 is tied to the casement scheme, so the time given to the scheme should reach
		// it and leave ABCA2 at zero.
		new KeyAH("ABCA1", casement.m_idx).isRegistered(a);
		AccessoryView view = (AccessoryView) f.show(ArchiveIf.DocType.Accessori);
		// Queued before the press, so it is waiting when the button's dialog opens: first scheme,
		// time 12, OK.
		f.answer(pane -> {
			((JComboBox<?>) view.schemeForm.findTypedComponent("scheme")).setSelectedIndex(0);
			((JTextComponent) view.schemeForm.findTypedComponent("time")).setText("12");
			pane.setValue(JOptionPane.OK_OPTION);
		});
		f.press("Tempo_di_montaggio");
		// The program's messages are the failure text, so a refused update shows why.
		assertEquals(12., time(a, "ABCA1"), f.messages.toString());
		assertEquals(0., time(a, "ABCA2"));
		f.close();
	}
}
