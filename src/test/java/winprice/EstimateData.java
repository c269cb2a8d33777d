package winprice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.tree.IconTreeNode;

import winprice.dao.PriceList;

/**
 * Test data made with the program's own import: a price list "Listino" with the series "S01Alfa",
 * the types F1 and F2 priced on a 1000/1500 mm grid (price = L x H / 10000, aluminium colour 5, aluminium
 * running metres 2 x (L + H) / 1000) and the default optional
 * "Maniglia" (2 pieces at 25) and the optional "Zanzariera" (40 a piece, no discount). Also answers the file choosers the program opens.
 */
final class EstimateData {
	static final String SERIES = "S01Alfa";

	private EstimateData() {
	}

	/** Imports the price list through {@link PriceDb#importFile} and returns it */
	static PriceList importPriceList(WinPriceFixture fx) throws Exception {
		List<String> lines = new ArrayList<>();
		for (String type : new String[] {"F1", "F2"})
			for (int l = 1000; l <= 1500; l += 500)
				for (int h = 1000; h <= 1500; h += 500) {
					StringBuilder sb = new StringBuilder(SERIES + ";SOL" + type + ";" + type + ";" + l + ";" + h);
					for (int v = 0; v < Price.Type.freeMlW.ordinal(); v++)
						sb.append(';').append(v == Price.Type.totalCost.ordinal() ? l * h / 10000
							: v == Price.Type.alluminiumColor.ordinal() ? 5 : v == Price.Type.alluminiumMl.ordinal() ? 2 * (l + h) / 1000 : 0);
					sb.append(";1;2;;1;Finestra ").append(type).append(";G1");
					lines.add(sb.toString());
				}
		lines.add("Maniglia;freePz;25;0;2;1;1;0;0");
		lines.add("Zanzariera;freePz;40;0;1;0;0;0;0");
		// the side profiles of the series' group, as the image updates bring them
		for (String side : new String[] {"I", "L", "S"}) {
			Path d = Files.createDirectories(fx.appDir.resolve("dxf/" + SERIES + "/G1/" + side));
			Files.write(d.resolve("P1.dxf"), new byte[0]);
		}
		Path csv = fx.home.resolve("Listino.csv");
		Files.write(csv, lines, StandardCharsets.ISO_8859_1);
		return WinPriceFixture.edt(() -> {
			fx.db().importFile(csv.toFile(), null, "csv");
			return fx.db().findPriceList("Listino");
		});
	}

	/** Approves the next file chooser the program shows, on the given file (null: its own proposal) */
	static void approveNextChooser(WinPriceFixture fx, java.io.File file) {
		fx.answerDialog(d -> {
			JFileChooser c = WinPriceFixture.find(d, JFileChooser.class).get(0);
			if (file != null)
				c.setSelectedFile(file);
			c.approveSelection();
		});
	}

	/** Runs the item of the tabs' popup menu whose action is of the named class (SaveAction, CloseAction, ModifyAction...) */
	static void tabMenu(com.mirivia.swingEx.apps.DocumentTabs<?> tabs, String action) throws Exception {
		menu(tabs, action);
	}

	/** A right click on the node of the estimates' tree, then the item of the menu it shows whose action is of the named class (NewNodeAction: new or rename, EditNodeAction: edit, DeleteNodeAction: delete) */
	static void treeMenu(EstimationPanel panel, EstimationNode n, String action) throws Exception {
		click(panel, panel.estimationTree, n, 1, MouseEvent.BUTTON3);
		menu(panel, action);
	}

	private static void menu(Object owner, String action) throws Exception {
		javax.swing.JPopupMenu popup = (javax.swing.JPopupMenu) WinPriceFixture.field(owner, "popupMenu").get(owner);
		for (javax.swing.JMenuItem m : WinPriceFixture.find(popup, javax.swing.JMenuItem.class))
			if (m.getAction().getClass().getSimpleName().equals(action)) {
				popup.setVisible(false);
				assertTrue(m.isEnabled(), action);
				m.doClick();
				return;
			}
		throw new AssertionError("no " + action);
	}

	static EstimationNode root(EstimationPanel panel) {
		return (EstimationNode) panel.estimationTree.getModel().getRoot();
	}

	static EstimationNode select(EstimationPanel panel, EstimationNode n) {
		panel.estimationTree.setSelectionPath(new TreePath(n.getPath()));
		return n;
	}

	static <N extends IconTreeNode> N child(N parent, String label) {
		parent.loadChildren();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i).toString().equals(label))
				return (N) parent.getChildAt(i);
		return null;
	}

	/** Types a label into the tree's editor and ends the editing, as the user does */
	static void typeLabel(EstimationPanel panel, String text) {
		WinPriceFixture.find(panel.estimationTree, JTextField.class).get(0).setText(text);
		panel.estimationTree.stopEditing();
	}

	/** A click (or double click) of the mouse button on the node of the tree, as the user selects it */
	static void click(EstimationPanel panel, JTree tree, IconTreeNode n, int clicks, int button) {
		TreePath p = new TreePath(n.getPath());
		tree.makeVisible(p);
		Rectangle r = tree.getPathBounds(p);
		panel.mouseReleased(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 2, r.y + 2, clicks, false, button));
	}

	/** A client made with "Nuovo" on the root and renamed in the tree's editor */
	static Client newClient(EstimationPanel panel, String name) throws Exception {
		return WinPriceFixture.edt(() -> {
			panel.commit(false);
			treeMenu(panel, root(panel), "NewNodeAction");
			typeLabel(panel, name);
			return (Client) child(root(panel), name).value;
		});
	}

	/** A new estimate of the client ("Nuovo" on the client), saved under the name the program proposes */
	static StorageItem newEstimate(WinPriceFixture fx, EstimationPanel panel, Client c, boolean close) throws Exception {
		return WinPriceFixture.edt(() -> {
			treeMenu(panel, child(root(panel), c.name), "NewNodeAction");
			EstimationPage page = panel.getCurrent().get();
			approveNextChooser(fx, null);
			tabMenu(panel.pages, "SaveAction");
			StorageItem f = Estimation.createFile(c.code, page.getDocument().getFileName());
			if (close)
				tabMenu(panel.pages, "CloseAction");
			return f;
		});
	}

	/** Presses the button of the container that shows the icon */
	static void press(java.awt.Container c, javax.swing.Icon icon) {
		for (javax.swing.AbstractButton b : WinPriceFixture.find(c, javax.swing.AbstractButton.class))
			if (b.getIcon() == icon)
				b.doClick();
	}

	/** Groups the first two items of the page's variant as the user does: "Raggruppa", then both placed in the group's panel, side by side, the second against the first's lower edge (mirrored) */
	static void groupFirstTwo(WinPriceFixture fx, EstimationPage page) throws Exception {
		fx.answer(d -> {
			GroupPanel gp = WinPriceFixture.find(d, GroupPanel.class).get(0);
			javax.swing.JComboBox<?> items = WinPriceFixture.find(d, javax.swing.JComboBox.class).get(0);
			items.setSelectedIndex(0);
			gp.mouseReleased(new MouseEvent(gp, 0, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
			java.awt.geom.Rectangle2D r;
			try {
				r = ((Group) WinPriceFixture.field(gp, "group").get(gp)).nodes.get(0).bounds;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			items.setSelectedIndex(0);
			gp.mouseReleased(new MouseEvent(gp, 0, 0, 0, (int) r.getMaxX() + 5, (int) r.getMaxY() - 2, 1, false, MouseEvent.BUTTON1));
		});
		WinPriceFixture.edt(() -> {
			press(page, WinPrice.iconGroup);
			return null;
		});
	}

	/** Adds the type to the current page with the given measures and the first profile on each side */
	static Item insertItem(WinPriceFixture fx, EstimationPanel panel, String type, int l, int h) throws Exception {
		fx.answer(p -> {
			java.util.List<JTextField> f = WinPriceFixture.find((java.awt.Container) p.getMessage(), JTextField.class);
			f.get(1).setText(Integer.toString(l));
			f.get(2).setText(Integer.toString(h));
			java.util.List<javax.swing.JComboBox> c = WinPriceFixture.find((java.awt.Container) p.getMessage(), javax.swing.JComboBox.class);
			for (int i = 3; i < 7; i++)
				c.get(i).setSelectedIndex(0);
		});
		return WinPriceFixture.edt(() -> {
			EstimationPage page = panel.getCurrent().get();
			page.insertType(fx.db().findType(fx.db().findPriceList("Listino"), type, SERIES).get());
			java.util.List<Item> items = page.getDocument().instances.get(0).items;
			return items.get(items.size() - 1);
		});
	}
}
