/*
 * Drives the estimate page end to end through its Swing components. Before any test runs, a
 * fixture starts the application, imports a price list, and gives a new client a discount class
 * and a percentage transport cost; a new estimate is then opened for that client. The tests run in
 * @Order order and share the static fields, so each one builds on what the earlier ones left. The
 * totals test prices the item the first test inserted, the reopen test checks the markup and IVA
 * the totals test set, and later tests duplicate, group and print that same estimate. UI work goes
 * through edt, and each dialog is answered in advance with fx.answer, whose callback receives the
 * JOptionPane and fills its fields.
 */
package winprice;

import static org.junit.jupiter.api.Assertions.*;
import static winprice.WinPriceFixture.edt;

import java.util.HashMap;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.tree.DragTree;
import com.mirivia.swingEx.tree.IconTreeModel;

import winprice.dao.PriceList;
import winprice.dao.TcClient;

/** The estimate page: a type from the price tree, its price, optionals and totals, save and open again */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EstimationPageTest {
	/**
	 * Set once in start and never reset, so the state carries from one ordered test to the next.
	 */
	static WinPriceFixture fx;
	static PriceList pl;
	static EstimationPanel panel;
	static Client client;
	static StorageItem file;

	@BeforeAll
	static void start() throws Exception {
		fx = WinPriceFixture.start();
		// Kept so the ModifyAction test can compare it with the root of the page's price tree.
		pl = EstimateData.importPriceList(fx);
		panel = fx.tab(EstimationPanel.class);
		client = EstimateData.newClient(panel, "Rossi");
		edt(() -> {
			// discount class 1 of the series: 10% + 5%; the client is in it and pays 5% transport
			HashMap<Integer, String> classes = new HashMap<>();
			classes.put(1, "Rivenditori");
			Discount d = new Discount();
			// The third step is zero, so only 10% and 5% reduce the total that the totals test
			// traces.
			d.sconti.put(1, new double[] {10, 5, 0});
			HashMap<String, Discount> discounts = new HashMap<>();
			discounts.put(EstimateData.SERIES, d);
			fx.db().saveDiscounts(classes, discounts);
			client.discountClass = 1;
			// Every transport cost row of the client is made a 5 percent charge and written back,
			// so whichever row applies gives 5%.
			for (TcClient tc : client.transCost) {
				tc.perc = true;
				tc.transport = 5;
				fx.db().upsert(tc);
			}
			fx.db().upsert(client);
			// Turns on transport for the application, which the 5% step in the totals test relies
			// on.
			fx.app.m_bTransport = true;
			return null;
		});
		file = EstimateData.newEstimate(fx, panel, client, false);
	}

	@AfterAll
	static void stop() throws Exception {
		fx.close();
	}

	/**
	 * The panel holds the estimate tree and the price tree; this returns the first DragTree that
	 * is not the estimate tree, or null if there is none.
	 */
	static DragTree itemTree() {
		for (DragTree t : WinPriceFixture.find(panel, DragTree.class))
			if (t != panel.estimationTree)
				return t;
		return null;
	}

	/**
	 * Variant 0 of the document on the page that is currently open.
	 */
	static EstimationInstance variant() {
		return panel.getCurrent().get().getDocument().instances.get(0);
	}

	/** Double click on a type of the price tree; the item dialog gets the measures */
	static void insertType(String type, String l, String h) throws Exception {
		insertType(type, l, h, p -> { });
	}

	static void insertType(String type, String l, String h, java.util.function.Consumer<javax.swing.JOptionPane> more) throws Exception {
		// The answer is registered before the double click because the click opens the item dialog
		// inside the edt call. The more callback runs first so it can set combos before the
		// measures go into text fields 1 and 2.
		fx.answer(p -> {
			more.accept(p);
			java.util.List<JTextField> f = WinPriceFixture.find((java.awt.Container) p.getMessage(), JTextField.class);
			f.get(1).setText(l);
			f.get(2).setText(h);
		});
		edt(() -> {
			// Walks from the root to the series and then to the type, and double clicks it with
			// the left button.
			PriceTreeNode series = EstimateData.child((PriceTreeNode) itemTree().getModel().getRoot(), EstimateData.SERIES);
			EstimateData.click(panel, itemTree(), EstimateData.child(series, type), 2, java.awt.event.MouseEvent.BUTTON1);
			return null;
		});
	}

	@Test
	@Order(1)
	void typeFromPriceTreeIsPricedByItsMeasuresWithDefaultOptionals() throws Exception {
		insertType("F1", "1200", "1400");
		Item it = variant().items.get(0);
		assertEquals("F1", it.getType());
		assertEquals(225., it.price.getValue(Price.Type.totalCost));
		assertEquals("Maniglia", it.extras.get(0).name());
		assertEquals(new double[] {10, 5, 0}[0], it.discounts[0]);
		edt(() -> {
			// the "Nodi" cell shows the nodes' label icon, through the page's renderer
			javax.swing.JTable t = WinPriceFixture.find(panel.getCurrent().get(), javax.swing.JTable.class).get(0);
			// Column 9 is the "Nodi" cell. Checking for "PriceLabel@" catches a renderer that
			// falls back to the label object's default toString.
			javax.swing.JLabel nodes = (javax.swing.JLabel) t.prepareRenderer(t.getCellRenderer(0, 9), 0, 9);
			assertNotNull(nodes.getIcon());
			assertFalse(String.valueOf(nodes.getText()).contains("PriceLabel@"));
			assertNotNull(((javax.swing.JLabel) t.prepareRenderer(t.getCellRenderer(0, 1), 0, 1)).getIcon());
			return null;
		});
	}

	@Test
	@Order(2)
	void totalsApplyDiscountsMarkupTransportAndIva() throws Exception {
		EstimationPage page = panel.getCurrent().get();
		edt(() -> {
			java.util.List<JTextField> f = WinPriceFixture.find(page, JTextField.class);
			// The page's first two fields take a markup of 10 and an IVA of 22; the reopen test
			// reads these back as 0.1 and 0.22.
			f.get(0).setText("10");
			f.get(1).setText("22");
			return page.commit(true);
		});
		// F1 225 and Maniglia 2 x 25, 10% markup: 302.50; less 10% and 5%: 258.6375; 5% transport: 271.569375
		assertEquals(271.569375, page.taxable, 1e-6);
	}

	@Test
	@Order(3)
	void savedEstimateOpensAgainWithTheSameContent() throws Exception {
		edt(() -> {
			// Saves and closes the page, commits the panel, then reopens the file from its node
			// under the "Rossi" client.
			EstimateData.tabMenu(panel.pages, "SaveAction");
			EstimateData.tabMenu(panel.pages, "CloseAction");
			panel.commit(false);
			EstimateData.treeMenu(panel, EstimateData.child(EstimateData.child(EstimateData.root(panel), "Rossi"), file.getName()), "EditNodeAction");
			return null;
		});
		Estimation e = panel.getCurrent().get().getDocument();
		assertEquals(file.getName(), e.toString());
		assertEquals(0.22, e.getIvaRate(), 1e-9);
		assertEquals(0.1, e.getMarkup(), 1e-9);
		Item it = variant().items.get(0);
		assertEquals(1200., it.measures.x);
		assertEquals(225., it.price.getValue(Price.Type.totalCost));
		assertEquals(6., it.price.getValue(Price.Type.alluminiumMl), "the running metres of the 1500 x 1500 price, not its colour price");
		assertEquals("Maniglia", it.extras.get(0).name());
		// Reopening must restore the item's link back to its variant.
		assertSame(variant(), it.parent);
	}

	@Test
	@Order(4)
	void modifyActionShowsThePriceTreeOfThePage() throws Exception {
		edt(() -> {
			// Starts from an empty root, so the assertion only passes if ModifyAction puts the
			// page's price list back.
			itemTree().setModel(new IconTreeModel(new PriceTreeNode(null)));
			EstimateData.tabMenu(panel.pages, "ModifyAction");
			assertEquals(pl, ((PriceTreeNode) itemTree().getModel().getRoot()).value);
			return null;
		});
	}

	@Test
	@Order(5)
	void duplicateGoesToTheChosenClient() throws Exception {
		// The dialog answer selects the new client in the first combo of the duplicate dialog.
		Client other = EstimateData.newClient(panel, "Blu");
		fx.answer(p -> WinPriceFixture.find((java.awt.Container) p.getMessage(), javax.swing.JComboBox.class).get(0).setSelectedItem(other));
		edt(() -> {
			// the code behind the licence gate of "Duplica" (EstimationTabs.saveAsCurrent, EstimationPanel.access$1000)
			new DuplicateEstimationTask(panel, fx.app).work();
			return null;
		});
		StorageItem copy = Estimation.createFile(other.code, file.getName());
		assertTrue(copy.exists());
		Estimation e = Estimation.load(copy);
		assertEquals(other.code, e.client);
		assertEquals(225., e.instances.get(0).items.get(0).price.getValue(Price.Type.totalCost));
		// The open page still belongs to the original client, so the duplicate is a separate file
		// rather than a change of client.
		assertEquals(client.code, panel.getCurrent().get().getDocument().client);
	}

	@Test
	@Order(6)
	void itemOptionalsColoursNodesAndGroupAreKeptWithTheEstimate() throws Exception {
		edt(() -> {
			// a colour of the price list's type, and the profiles of the series' sides (as the updates bring them)
			fx.db().upsert(new winprice.dao.Colors("RAL9010", winprice.dao.Colors.Sets.IntColor));
			fx.db().upsert(new winprice.dao.TlColors(pl.getIdTL(), "RAL9010", winprice.dao.Colors.Sets.IntColor));
			return null;
		});
		insertType("F2", "1000", "1000", p -> {
			java.util.List<javax.swing.JComboBox> c = WinPriceFixture.find((java.awt.Container) p.getMessage(), javax.swing.JComboBox.class);
			// Combo 0 takes its second entry, combos 3 to 6 their first, and combo 7 its second;
			// text field 4 gets a quantity of 3.
			c.get(0).setSelectedIndex(1);
			for (int i = 3; i < 7; i++)
				c.get(i).setSelectedIndex(0);
			c.get(7).setSelectedIndex(1);
			WinPriceFixture.find((java.awt.Container) p.getMessage(), JTextField.class).get(4).setText("3");
		});
		EstimationPage page = panel.getCurrent().get();
		Item f2 = variant().items.get(1);
		assertEquals("RAL9010", f2.describe(winprice.dao.Colors.Sets.IntColor));
		assertEquals("L/P1.dxf", f2.nodes[1]);
		ItemOptional net = f2.extras.get(1);
		assertEquals("Zanzariera", net.name());
		// 3 x 40 x 1.1 = 132, the 1.1 matching the 10% markup set earlier; the optional gets no
		// discount.
		assertEquals(3 * 40 * 1.1, net.computeCost(), 1e-6);
		assertEquals(0., net.getDiscountRate());
		EstimateData.groupFirstTwo(fx, page);
		assertEquals(1, variant().groups.size());
		assertEquals(2, variant().groups.get(0).nodes.size());
		assertNotNull(f2.getGroup());
		// Grouping writes a drawing file into the image directory.
		assertTrue(fx.app.imgDir.resolve(variant().groups.get(0).drawing).exists());
		assertTrue(variant().groups.get(0).nodes.get(1).mirrored);
		// a new variant ("Nuovo") copies the group as it is placed
		assertTrue(edt(() -> new EstimationInstance(variant(), "2")).groups.get(0).nodes.get(1).mirrored);
		edt(() -> {
			EstimateData.tabMenu(panel.pages, "SaveAction");
			return null;
		});
		// The file is reloaded from disk, and linkParents runs before the identity check on the
		// item's group.
		EstimationInstance back = Estimation.load(file).instances.get(0);
		back.linkParents();
		assertEquals(2, back.groups.get(0).nodes.size());
		assertSame(back.items.get(1).getGroup(), back.groups.get(0));
		assertEquals("RAL9010", back.items.get(1).describe(winprice.dao.Colors.Sets.IntColor));
	}

	@Test
	@Order(7)
	void duplicateToAClientThatHasTheEstimateKeepsTheOriginalName() throws Exception {
		// "Blu" already holds a copy from the first duplicate test, so this copy is expected under
		// the name with " (2)" appended.
		Client other = (Client) EstimateData.child(EstimateData.root(panel), "Blu").value;
		fx.answer(p -> WinPriceFixture.find((java.awt.Container) p.getMessage(), javax.swing.JComboBox.class).get(0).setSelectedItem(other));
		edt(() -> {
			new DuplicateEstimationTask(panel, fx.app).work();
			return null;
		});
		assertTrue(Estimation.createFile(other.code, file.getName() + " (2)").exists());
		assertEquals(file.getName(), panel.getCurrent().get().getDocument().toString());
	}

	@Test
	@Order(8)
	void estimateOfAClientNoLongerInTheDatabasePrints() throws Exception {
		edt(() -> {
			// After the client row is removed, printing must still produce HTML that names the
			// optional.
			fx.db().remove(client);
			return null;
		});
		assertTrue(PrintTest.printToHtml(fx).contains("Maniglia"));
	}
}
