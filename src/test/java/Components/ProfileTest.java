/*
 * Drives the profile page of the components archive through its Swing panel as a user would, then
 * checks what reached the archive. insert stores a series, shows the Profili document, presses
 * Insert, fills the system, the first position, the Slide kind, the series row and, through an
 * answered dialog, the Frame use, then types code, description and section and presses Update.
 * select puts a stored profile and one of its tab pages on screen on the event thread. The tests
 * build on that profile: further pages saved and reloaded, Undo, the shutter block, and a
 * cancelled finish-row edit. Every dialog answer is registered before the action that opens the
 * dialog.
 */
package Components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Comps.ArchiveIf;
import Comps.compsarchive.CommData;
import Comps.compsarchive.CompsArchive;
import Comps.compsarchive.Coupled;
import Comps.compsarchive.KeyP;
import Comps.compsarchive.KeyPS;
import Comps.compsarchive.KeyS;
import Comps.compsarchive.KeyU;
import Comps.compsarchive.RecordSection;
import Comps.compsarchive.RecordUse;
import Comps.compsarchive.RecordSeries;

import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.combo.ListItem;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.table.DataTable;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ProfileTest {
	/**
	 * Runs on the event thread because it changes Swing state; the tests pass the same index as
	 * the tab page and as the position in view.getItems() of that page's component.
	 */
	private static void select(SectionPanel view, CompsArchive a, int page) throws Exception {
		ComponentsFixture.edt(() -> {
			// Selects the archive's stored key identical to ABCP1, so this only works after insert
			// has stored the profile.
			view.selectItem((KeyP) new KeyP("ABCP1").findIdentical(a));
			view.tabbedPane.setSelectedIndex(page);
			return null;
		});
	}

	/** Inserts the profile ABCP1 of the series ABCS1, for the kind Slide and the use Frame, as the user does */
	private static SectionPanel insert(ComponentsFixture f) throws Exception {
		// Stores the series straight into the archive before the panel is shown; the profile
		// inserted below is linked to it, which the save test reads back as the KeyPS pair
		// ABCP1/ABCS1.
		new KeyS("ABCS1").set(f.archive(), new RecordSeries(), "Serie", true);
		SectionPanel view = (SectionPanel) f.show(ArchiveIf.DocType.Profili);
		f.press("Insert");
		ComponentsFixture.edt(() -> {
			// The stored key joins the system and the typed code: "ABC" here and "P1" typed below
			// give ABCP1, the key checked after Update.
			JComboBox<?> system = view.findTypedComponent("m_system");
			system.setSelectedItem("ABC");
			((CheckList<?>) view.findTypedComponent("m_idm_pos")).setItemSelected(0, true);
			((ArchiveProfilePanel.KindList) kinds(view)).activateItem(ArchiveIf.Kind.Slide.ordinal());
			// the series the user picks in the series table's add dialog
			DataTable series = ComponentsFixture.find(view.getItems().get(0), DataTable.class).get(0);
			((SeriesTableModel) series.getModel()).getRows().add(new TableData.Wrapper<>("ABCS1"));
			// edt takes a callable, so blocks with nothing to return end with return null.
			return null;
		});
		// the use table's add dialog offers the uses that the ticked kind allows
		List<Object> offered = new ArrayList<>();
		// Registered before editRowDialog so that the option pane it opens is answered: each
		// offered ListItem value is recorded, Frame is picked and the first option confirms.
		f.answer(p -> {
			JComboBox<?> uses = ComponentsFixture.find(p, JComboBox.class).get(0);
			for (int i = 0; i < uses.getItemCount(); i++)
				offered.add(((ListItem<?>) uses.getItemAt(i)).value);
			uses.setSelectedItem(ArchiveIf.Use.Frame);
			p.setValue(p.getOptions()[0]);
		});
		// The second DataTable of page 0 is the use table (the first is the series table); row -1
		// opens the dialog as an add.
		ComponentsFixture.edt(() -> ((ArchiveProfilePanel.UseTableModel) ComponentsFixture.find(view.getItems().get(0), DataTable.class)
				.get(1).getModel()).editRowDialog(-1));
		// With only Slide ticked, Frame must be offered and Mullion not; the message prints the
		// offered list on failure.
		assertTrue(offered.contains(ArchiveIf.Use.Frame) && !offered.contains(ArchiveIf.Use.Mullion), offered.toString());
		ComponentsFixture.type(view, "m_code", "P1");
		ComponentsFixture.type(view, "m_descrR", "Telaio");
		// 12.5 is the section value later read back as RecordSection.m_sezione.
		ComponentsFixture.type(view, "m_recordm_sezione", "12.5");
		f.press("Update");
		// The fixture's collected messages are shown if Update did not store the key.
		assertTrue(new KeyP("ABCP1").isIn(f.archive()), f.messages.toString());
		return view;
	}

	/**
	 * Page 0 holds more than one CheckList (m_idm_pos too); the kind list is told apart by having
	 * exactly one entry per Kind value.
	 */
	private static CheckList<?> kinds(SectionPanel view) {
		for (CheckList<?> kinds : ComponentsFixture.find(view.getItems().get(0), CheckList.class))
			if (kinds.getModel().getSize() == ArchiveIf.Kind.values().length)
				return kinds;
		throw new IllegalStateException("no kind list");
	}

	@Test
	void profileInsertedWithItsGeometryAndSeriesComesBackAfterSave() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		// Each test unlocks before editing.
		f.unlock();
		SectionPanel view = insert(f);
		// the commercial page, then the coupling page, of the profile just inserted
		select(view, f.archive(), 1);
		// The weight is committed with its own Update before the page changes, so it is stored
		// with the profile.
		ComponentsFixture.type(view, "m_recordm_peso", "1.25");
		f.press("Update");
		select(view, f.archive(), 3);
		ComponentsFixture.edt(() -> {
			// A coupling row for profile ABCP1 with aL 45; after the reload the test finds 45 in
			// the first composite of the Frame use record and the profile's m_accoppiato set to
			// Composite.Sep.
			Coupled c = new Coupled();
			c.m_profilo = "ABCP1";
			c.m_use = ArchiveIf.Use.Sash;
			c.m_aL = 45.;
			DataTable couplings = ComponentsFixture.find(view.getItems().get(3), DataTable.class).get(0);
			((TableModelSb<TableData>) couplings.getModel()).getRows().add(c);
			return null;
		});
		f.press("Update");
		f.save();
		// restart reloads from what save wrote, so the assertions below read persisted data rather
		// than the objects still in memory.
		f = f.restart();
		RecordSection r = new RecordSection();
		// update fills r from the stored profile and returns its description.
		assertEquals("Telaio", ((KeyP) new KeyP("ABCP1").findIdentical(f.archive())).update(f.archive(), r));
		assertEquals(12.5, r.m_sezione);
		assertEquals(1.25, r.m_peso);
		assertTrue(new KeyPS("ABCP1", "ABCS1").findIdentical(f.archive()) != null);
		RecordUse use = (RecordUse) ((KeyU) new KeyU("ABCP1", ArchiveIf.Use.Frame).findIdentical(f.archive())).getRecord(f.archive());
		assertEquals(45., use.m_composite.get(0).m_aL);
		assertEquals(KeyP.Composite.Sep, ((KeyP) new KeyP("ABCP1").findIdentical(f.archive())).m_accoppiato);
		f.close();
	}

	@Test
	void undoClearsTheKindsOfTheProfile() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		SectionPanel view = insert(f);
		// Page 0 shows the kinds of the freshly inserted profile, where Slide is ticked.
		select(view, f.archive(), 0);
		assertTrue(kinds(view).isSelected(ArchiveIf.Kind.Slide.ordinal()));
		f.press("Undo");
		// After Undo the Slide tick must be gone from the same list.
		assertFalse(kinds(view).isSelected(ArchiveIf.Kind.Slide.ordinal()), f.messages.toString());
		f.close();
	}

	@Test
	void shutterBlockSetsTheValuesOfASlat() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		// The slat profile and its ShutterSlat use are stored directly, without the panel.
		new KeyP("ABCP2").set(f.archive(), new RecordSection(), "Stecca", true);
		new KeyU("ABCP2", ArchiveIf.Use.ShutterSlat).set(f.archive(), new RecordUse(), null, true);
		f.show(ArchiveIf.DocType.Profili);
		// the user types the slat's play into the block's page and confirms it
		f.answerDialog(d -> {
			// answerDialog handles a dialog window rather than an option pane; the ShutterPage
			// text fields are assumed to be in the order of RecordUse.Values, so giocoProfilo's
			// ordinal indexes its field.
			ShutterPage page = ComponentsFixture.find(d, ShutterPage.class).get(0);
			ComponentsFixture.find(page, JTextField.class).get(RecordUse.Values.giocoProfilo.ordinal()).setText("3.5");
			d.getRootPane().getDefaultButton().doClick();
		});
		f.press("Blocco_Persiana");
		RecordUse use = (RecordUse) ((KeyU) new KeyU("ABCP2", ArchiveIf.Use.ShutterSlat).findIdentical(f.archive())).getRecord(f.archive());
		// The value typed as 3.5 must land at the same giocoProfilo index of m_values.
		assertEquals(3.5, use.m_values[RecordUse.Values.giocoProfilo.ordinal()], f.messages.toString());
		f.close();
	}

	@Test
	void cancelledEditOfAFinishRowKeepsItsValues() throws Exception {
		ComponentsFixture f = ComponentsFixture.start();
		f.unlock();
		SectionPanel view = insert(f);
		select(view, f.archive(), 1);
		// A finish row with bar length 6000; the same object is added to the table, so the final
		// check sees any in-place change.
		CommData row = new CommData("RAL9010", 5., 6000.);
		DataTable finishes = ComponentsFixture.edt(() -> {
			// Page 1 has several tables; the finish table is found by its model's simple class
			// name, and the change event lets the table show the added row.
			for (DataTable t : ComponentsFixture.find(view.getItems().get(1), DataTable.class))
				if (t.getModel().getClass().getSimpleName().equals("CommTableModel")) {
					((TableModelSb<TableData>) t.getModel()).getRows().add(row);
					((TableModelSb<?>) t.getModel()).fireTableDataChanged();
					return t;
				}
			return null;
		});
		// the user types another bar length, is refused (the row's finish is none of the archive's), then cancels the edit
		f.answer(p -> {
			((JTextField) ((DataPanel) p.getMessage()).findTypedComponent("m_barLen")).setText("500");
			p.setValue(p.getOptions()[0]);
		});
		// The second dialog is the refusal message, closed without picking an option.
		f.answer(p -> { });
		// The third dialog is answered with its last option, which cancels the edit.
		f.answer(p -> p.setValue(p.getOptions()[p.getOptions().length - 1]));
		ComponentsFixture.edt(() -> {
			// A right click near the table's top-left corner falls on the first row and opens the
			// popup; its first item starts the edit whose dialogs were answered above.
			finishes.dispatchEvent(new MouseEvent(finishes, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
			((JMenuItem) ComponentsFixture.find(f.app.getRootPane(), JPopupMenu.class).get(0).getComponent(0)).doClick();
			return null;
		});
		// Although 500 was typed, the cancelled edit must leave the row's bar length at 6000.
		assertEquals(6000., row.m_barLen, f.messages.toString());
		f.close();
	}
}
