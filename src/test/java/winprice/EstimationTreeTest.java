package winprice;

import static org.junit.jupiter.api.Assertions.*;
import static winprice.WinPriceFixture.edt;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.time.LocalDate;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mirivia.storage.StorageItem;

import winprice.dao.PriceList;

/** The tree of clients and estimates of the Preventivi tab, driven through its actions (issue 10) */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EstimationTreeTest {
	static WinPriceFixture fx;
	static PriceList pl;
	static EstimationPanel panel;

	@BeforeAll
	static void start() throws Exception {
		fx = WinPriceFixture.start();
		pl = EstimateData.importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
	}

	@AfterAll
	static void stop() throws Exception {
		fx.close();
	}

	static EstimationNode root() {
		return EstimateData.root(panel);
	}

	static EstimationNode select(EstimationNode n) {
		return EstimateData.select(panel, n);
	}

	static EstimationNode child(EstimationNode parent, String label) {
		return EstimateData.child(parent, label);
	}

	static void typeLabel(String text) {
		EstimateData.typeLabel(panel, text);
	}

	static Client newClient(String name) throws Exception {
		return EstimateData.newClient(fx, panel, name);
	}

	static StorageItem newEstimate(Client c) throws Exception {
		return EstimateData.newEstimate(fx, panel, c, true);
	}

	static int count(EstimationNode n) {
		n.loadChildren();
		return n.getChildCount();
	}

	static void click(EstimationNode n) {
		EstimateData.click(panel, panel.estimationTree, n, 1);
	}

	@Test
	@Order(1)
	void newClientIsRenamedInTheTree() throws Exception {
		Client c = newClient("Bianchi");
		assertEquals("Bianchi", fx.db().findClient(c.code).get().name);
	}

	@Test
	@Order(2)
	void clientEditSavesTransportCostPerPriceListType() throws Exception {
		Client c = newClient("Verdi");
		fx.answer(p -> {
			WinPriceFixture.find((java.awt.Container) p.getMessage(), JTextField.class).get(2).setText("Via Roma 1");
			JTable t = WinPriceFixture.find((java.awt.Container) p.getMessage(), JTable.class).get(0);
			t.setValueAt(true, 0, 1);
			t.setValueAt(5.0, 0, 2);
		});
		edt(() -> {
			select(child(root(), "Verdi"));
			new IClosure5(panel, "").actionPerformed(null);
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
		Client c = newClient("Neri");
		StorageItem f = newEstimate(c);
		assertTrue(f.exists());
		edt(() -> {
			panel.commit(false);
			select(child(child(root(), "Neri"), f.getName()));
			new IClosure4(panel, "").actionPerformed(null);
			typeLabel("Cucina");
			assertTrue(Estimation.createFile(c.code, "Cucina").exists());
			assertFalse(f.exists());
			panel.commit(false);
			select(child(child(root(), "Neri"), "Cucina"));
			new IClosure5(panel, "").actionPerformed(null);
			assertEquals("Cucina", panel.getCurrent().get().getDocument().toString());
			EstimateData.tabMenu(panel.pages, "CloseAction");
			select(child(child(root(), "Neri"), "Cucina"));
			new IClosure6(panel, "").actionPerformed(null);
			assertFalse(Estimation.createFile(c.code, "Cucina").exists());
			return null;
		});
	}

	@Test
	@Order(4)
	void confirmDeliverAndStepBack() throws Exception {
		Client c = newClient("Gialli");
		StorageItem f = newEstimate(c);
		String name = f.getName();
		edt(() -> {
			Estimation.State[] shown = {Estimation.State.preventivo, Estimation.State.confermato, Estimation.State.consegnato};
			String[] after = {".c", ".d", ".c"};
			for (int i = 0; i < 3; i++) {
				fx.app.stateCombo.setSelectedItem(shown[i]);
				click(child(child(root(), "Gialli"), name));
				(i < 2 ? panel.forwardAction : panel.backAction).actionPerformed(null);
				assertTrue(f.getParent().resolve(name + after[i]).exists(), name + after[i]);
			}
			fx.app.stateCombo.setSelectedItem(Estimation.State.preventivo);
			return null;
		});
		assertEquals(Estimation.State.confermato, Estimation.load(f.getParent().resolve(name + ".c")).getState());
	}

	@Test
	@Order(5)
	void filterByTextStateAndDates() throws Exception {
		Client c = newClient("Rosa");
		newEstimate(c);
		String second = newEstimate(c).getName();
		edt(() -> {
			JTextField text = WinPriceFixture.find(panel, JTextField.class).get(0);
			assertEquals(2, count(child(root(), "Rosa")));
			text.setText(second.substring(second.length() - 1));
			panel.commit(false);
			assertEquals(1, count(child(root(), "Rosa")));
			text.setText("");
			fx.app.calendarPanel.setStartDate(LocalDate.now().plusDays(1));
			panel.commit(false);
			assertEquals(0, count(child(root(), "Rosa")));
			fx.app.calendarPanel.setStartDate(LocalDate.now().minusDays(1));
			fx.app.stateCombo.setSelectedItem(Estimation.State.consegnato);
			assertEquals(0, count(child(root(), "Rosa")));
			fx.app.stateCombo.setSelectedItem(Estimation.State.preventivo);
			assertEquals(2, count(child(root(), "Rosa")));
			return null;
		});
	}

}
