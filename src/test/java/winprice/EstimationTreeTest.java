package winprice;

import static org.junit.jupiter.api.Assertions.*;
import static winprice.EstimateData.*;
import static winprice.WinPriceFixture.edt;

import java.awt.event.MouseEvent;
import java.time.LocalDate;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mirivia.storage.StorageItem;

import winprice.dao.PriceList;

/** The tree of clients and estimates of the Preventivi tab, driven through its menu and its buttons */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EstimationTreeTest {
	static WinPriceFixture fx;
	static EstimationPanel panel;

	@BeforeAll
	static void start() throws Exception {
		fx = WinPriceFixture.start();
		importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
	}

	@AfterAll
	static void stop() throws Exception {
		fx.close();
	}

	/**
	 * The children are loaded first, so the count reflects the current filter.
	 */
	static int count(EstimationNode n) {
		n.loadChildren();
		return n.getChildCount();
	}

	@Test
	@Order(1)
	void newClientIsRenamedInTheTree() throws Exception {
		Client c = newClient(panel, "Bianchi");
		assertEquals("Bianchi", fx.db().findClient(c.code).get().name);
	}

	@Test
	@Order(2)
	void clientEditSavesTransportCostPerPriceListType() throws Exception {
		Client c = newClient(panel, "Verdi");
		fx.answer(p -> {
			// Field 2 is the address. In row 0 of the transport table, column 1 marks it as a
			// percentage and column 2 holds the value.
			WinPriceFixture.find((java.awt.Container) p.getMessage(), JTextField.class).get(2).setText("Via Roma 1");
			JTable t = WinPriceFixture.find((java.awt.Container) p.getMessage(), JTable.class).get(0);
			t.setValueAt(true, 0, 1);
			t.setValueAt(5.0, 0, 2);
		});
		edt(() -> {
			treeMenu(panel, child(root(panel), "Verdi"), "EditNodeAction");
			return null;
		});
		Client back = fx.db().findClient(c.code).get();
		assertEquals("Via Roma 1", back.address);
		assertEquals(5.0, back.getTransportCost(new PriceList("x", 1)).transport);
		assertTrue(back.getTransportCost(new PriceList("x", 1)).perc);
	}

	@Test
	@Order(3)
	void newEstimateIsSavedOpenedRenamedAndDeleted() throws Exception {
		Client c = newClient(panel, "Neri");
		StorageItem f = newEstimate(fx, panel, c, true);
		assertTrue(f.exists());
		edt(() -> {
			panel.commit(false);
			// NewNodeAction on an estimate node renames it through the tree's editor.
			treeMenu(panel, child(child(root(panel), "Neri"), f.getName()), "NewNodeAction");
			typeLabel(panel, "Cucina");
			// The rename moves the file: the new name exists and the old one does not.
			assertTrue(Estimation.createFile(c.code, "Cucina").exists());
			assertFalse(f.exists());
			panel.commit(false);
			treeMenu(panel, child(child(root(panel), "Neri"), "Cucina"), "EditNodeAction");
			assertEquals("Cucina", panel.getCurrent().get().getDocument().toString());
			tabMenu(panel.pages, "CloseAction");
			panel.commit(false);
			treeMenu(panel, child(child(root(panel), "Neri"), "Cucina"), "DeleteNodeAction");
			assertFalse(Estimation.createFile(c.code, "Cucina").exists());
			return null;
		});
	}

	@Test
	@Order(4)
	void confirmDeliverAndStepBack() throws Exception {
		Client c = newClient(panel, "Gialli");
		StorageItem f = newEstimate(fx, panel, c, true);
		String name = f.getName();
		edt(() -> {
			// The state filter is set to the estimate's current state so that its node is shown
			// before the click.
			Estimation.State[] shown = {Estimation.State.preventivo, Estimation.State.confermato, Estimation.State.consegnato};
			// Forward from preventivo gives ".c", forward from confermato gives ".d", and back
			// from consegnato gives ".c" again.
			String[] after = {".c", ".d", ".c"};
			for (int i = 0; i < 3; i++) {
				fx.app.stateCombo.setSelectedItem(shown[i]);
				click(panel, panel.estimationTree, child(child(root(panel), "Gialli"), name), 1, MouseEvent.BUTTON1);
				(i < 2 ? panel.forwardAction : panel.backAction).actionPerformed(null);
				assertTrue(f.getParent().resolve(name + after[i]).exists(), name + after[i]);
			}
			// The filter is put back so that later tests see new estimates.
			fx.app.stateCombo.setSelectedItem(Estimation.State.preventivo);
			return null;
		});
		assertEquals(Estimation.State.confermato, Estimation.load(f.getParent().resolve(name + ".c")).getState());
	}

	@Test
	@Order(5)
	void filterByTextStateAndDates() throws Exception {
		Client c = newClient(panel, "Rosa");
		newEstimate(fx, panel, c, true);
		String second = newEstimate(fx, panel, c, true).getName();
		edt(() -> {
			JTextField text = WinPriceFixture.find(panel, JTextField.class).get(0);
			assertEquals(2, count(child(root(panel), "Rosa")));
			// The last character of the second name alone matches only one of the two estimates.
			text.setText(second.substring(second.length() - 1));
			panel.commit(false);
			assertEquals(1, count(child(root(panel), "Rosa")));
			text.setText("");
			// A start date of tomorrow hides estimates made today, and yesterday shows them again.
			fx.app.calendarPanel.setStartDate(LocalDate.now().plusDays(1));
			panel.commit(false);
			assertEquals(0, count(child(root(panel), "Rosa")));
			fx.app.calendarPanel.setStartDate(LocalDate.now().minusDays(1));
			// Today's estimates are still preventivo, so the consegnato filter hides them.
			fx.app.stateCombo.setSelectedItem(Estimation.State.consegnato);
			assertEquals(0, count(child(root(panel), "Rosa")));
			fx.app.stateCombo.setSelectedItem(Estimation.State.preventivo);
			assertEquals(2, count(child(root(panel), "Rosa")));
			return null;
		});
	}

	@Test
	@Order(6)
	void filterTextWithBracketsMatchesAsPlainText() throws Exception {
		Client c = newClient(panel, "Viola");
		StorageItem f = newEstimate(fx, panel, c, true);
		newEstimate(fx, panel, c, true);
		edt(() -> {
			panel.commit(false);
			treeMenu(panel, child(child(root(panel), "Viola"), f.getName()), "NewNodeAction");
			typeLabel(panel, "Cucina (2)");
			JTextField text = WinPriceFixture.find(panel, JTextField.class).get(0);
			// "a (2" is found only inside "Cucina (2)". Read as a regular expression, the unclosed
			// bracket would not compile.
			text.setText("a (2");
			panel.commit(false);
			assertEquals(1, count(child(root(panel), "Viola")));
			// The filter is cleared for the later tests.
			text.setText("");
			panel.commit(false);
			return null;
		});
	}
}
