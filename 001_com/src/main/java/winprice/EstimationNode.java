/*
 * Node of the estimation tree whose kind follows from its value: null for the root, a Client for a
 * client, otherwise the StorageItem of an estimation file. Children load lazily in isExpandable,
 * and only while the node has none: the root queries the clients from the app's database, and a
 * client lists the files of its folder. Renaming updates the client in the database or moves the
 * estimation file; getOwnerNode creates and stores a new client; removeFromParent deletes a file,
 * or a client whose folder holds no estimations. All nodes share one static filter field and reach
 * the app through WinPrice.getInstance2().
 */
package winprice;

import com.mirivia.storage.StorageException;
import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.tree.IconTreeNode;
import com.mirivia.utils.AppUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableModel;

import winprice.dao.DiscountClass;
import winprice.dao.TcClient;
import winprice.dao.TipoListino;

/**
 * Node of the tree of the estimations: the root, its clients, and the estimation files of each client
 * (filtered by state, text and dates as set in {@link WinPrice#setFilterText(String)}).
 */
@SuppressWarnings("serial")
final class EstimationNode extends IconTreeNode {

	enum Type {
		root, client, estimation
	}

	/** Client or StorageItem of the estimation, null for the root */
	Object value;
	/**
	 * Static, so a single text field serves every node and the toolbar; each createToolbar call
	 * adds the update action to it again.
	 */
	private static JTextField filterField = new JTextField(12);

	EstimationNode(Object value) {
		super(null);
		this.value = value;
	}

	/** A toolbar with the text filter of the tree and the update button */
	static JComponent createToolbar(Action update) {
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(new JLabel(WinPrice.iconFilter));
		filterField.addActionListener(update);
		bar.add(filterField);
		bar.add(update);
		return bar;
	}

	final Type getType() {
		// A null value means root, and a Client means client; any other value is treated as a
		// StorageItem.
		return value == null ? Type.root : value instanceof Client ? Type.client : Type.estimation;
	}

	final Estimation.State getState() {
		return getType() == Type.estimation ? Estimation.State.fromName(((StorageItem) value).getName()) : null;
	}

	@Override
	public final void markNotLeaf() {
		// Only estimation nodes are leaves, so roots and clients can still show an expand handle
		// before their children are loaded.
		leaf = getType() == Type.estimation;
	}

	@Override
	public final boolean isExpandable() {
		// Children that are already loaded are kept, and no new query is made.
		if (getChildCount() > 0) return true;
		WinPrice app = WinPrice.getInstance2();
		switch (getType()) {
			case root:
				// The filter text is handed to the app at root expansion, before the clients are
				// queried.
				app.setFilterText(filterField.getText());
				ArrayList<Client> clients = app.database.queryClients(null);
				Collections.sort(clients);
				clients.forEach(c -> add(new EstimationNode(c)));
				return true;
			case client:
				// createFile with a null second argument gives the client's folder, listed with
				// all set to false and with the app's filter and filteredItems.
				List<StorageItem> files = Estimation.createFile(((Client) value).code, null)
						.listChildren(app.filter, false, app.filteredItems);
				// File names are sorted without regard to case.
				files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
				files.forEach(f -> add(new EstimationNode(f)));
				return true;
			default:
				return false;
		}
	}

	@Override
	public final boolean isEditable() {
		return getType() != Type.root && !WinPrice.getInstance2().readOnly;
	}

	@Override
	public final boolean isContainer() {
		return getType() != Type.root;
	}

	@Override
	public final boolean isSelectable() {
		// && binds tighter than ||: clients are always selectable, and the root only when the app
		// is not read-only.
		return getType() == Type.client || getType() == Type.root && !WinPrice.getInstance2().readOnly;
	}

	/** A new client below the root, named by the user with the editor of the tree */
	@Override
	public final IconTreeNode getOwnerNode() {
		if (getType() != Type.root) return null;
		Client c = new Client();
		// The search starts at child count + 1 and steps up past taken codes: with 3 children and
		// C4 in use, the new client is C5, named "Cliente 5" in the bundle's wording.
		int n = getChildCount() + 1;
		while (WinPrice.getInstance2().database.findClient("C" + n).isPresent()) n++;
		c.code = "C" + n;
		c.name = WinPrice.bundle.getString("Cliente") + " " + n;
		WinPrice.getInstance2().database.ensureTransCosts(c);
		// The ensured transport costs are tagged with the new code before the client is stored.
		c.transCost.forEach(tc -> tc.client = c.code);
		WinPrice.getInstance2().database.upsert(c);
		return new EstimationNode(c);
	}

	@Override
	public final String getLabel() {
		return toString();
	}

	/** Renames the client or the estimation */
	@Override
	public final void setLabel(String s) {
		// Null, blank or unchanged text does nothing.
		if (s == null || s.trim().isEmpty() || s.equals(toString())) return;
		try {
			if (getType() == Type.client) {
				((Client) value).name = s.trim();
				WinPrice.getInstance2().database.upsert(value);
			} else if (getType() == Type.estimation) {
				StorageItem f = (StorageItem) value;
				// Names containing '.' or '/' are refused with the InvName message, and nothing is
				// moved.
				if (s.indexOf('.') >= 0 || s.indexOf('/') >= 0) {
					WinPrice.getInstance2().showMessage(WinPrice.bundle.getString("InvName"));
					return;
				}
				// The target stays in the same folder and keeps the current state's suffix, so
				// renaming never changes the state read back from the name.
				StorageItem dest = f.getParent().resolve(s.trim() + getState().suffix);
				if (dest.exists()) {
					WinPrice.getInstance2().showMessage(WinPrice.bundle.getString("InvName"));
					return;
				}
				f.moveTo(dest);
				// The node now points at the moved file, so its label and later renames use the
				// new name.
				value = dest;
			}
		} catch (StorageException ex) {
			WinPrice.getInstance2().showException(ex);
		}
	}

	/** Deletes the estimation file, or the client when it has no estimations */
	@Override
	public final void removeFromParent() {
		WinPrice app = WinPrice.getInstance2();
		// The root and read-only mode never delete; a refused confirmation also stops here.
		if (getType() == Type.root || app.readOnly || !app.confirmDelete(toString(), WinPrice.bundle.getString(getType() == Type.client ? "Cliente" : "Preventivo"))) return;
		if (getType() == Type.estimation) {
			((StorageItem) value).delete();
		} else {
			StorageItem dir = Estimation.createFile(((Client) value).code, null);
			// A client is removed only when no file in its folder passes isEstimationFile.
			if (!dir.listChildren(null, false, null).stream().noneMatch(Estimation::isEstimationFile)) {
				app.showMessage(WinPrice.bundle.getString("ClientNotEmpty"));
				return;
			}
			try {
				app.database.remove(value);
			} catch (Exception ex) {
				app.showException(ex);
				return;
			}
		}
		// The node leaves the tree only after the file or database deletion; a database failure
		// returns before this point.
		super.removeFromParent();
	}

	/** Edits a client with its transport costs for each price list type, and saves it */
	static void refreshClient(Client c) {
		WinPrice app = WinPrice.getInstance2();
		PriceDb db = app.database;
		db.ensureTransCosts(c);
		JPanel fields = new JPanel(new GridLayout(0, 2));
		// Labels and values are parallel arrays. Text field 0 (the code) is read-only, and fields
		// 1–5 are copied back below by the same indices.
		String[] labels = {"Code", "Cliente", "Address", "City", "State", "Agent"};
		String[] values = {c.code, c.name, c.address, c.city, c.state, c.agent};
		JTextField[] texts = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			fields.add(new JLabel(WinPrice.bundle.getString(labels[i])));
			fields.add(texts[i] = new JTextField(values[i] == null ? "" : values[i], 20));
		}
		texts[0].setEditable(false);
		JComboBox<DiscountClass> discount = new JComboBox<>();
		db.findAll(DiscountClass.class).forEach(d -> {
			discount.addItem(d);
			// The entry whose idD equals the client's discount class is preselected.
			if (d.idD == c.discountClass) discount.setSelectedItem(d);
		});
		fields.add(new JLabel(WinPrice.bundle.getString("Discount")));
		fields.add(discount);
		JTextArea notes = new JTextArea(c.notes == null ? "" : c.notes, 4, 30);
		DefaultTableModel costs = new DefaultTableModel(new Object[]{WinPrice.bundle.getString("Tipo"), "%",
				WinPrice.bundle.getString("Transport"), WinPrice.bundle.getString("Payment")}, 0) {
			@Override
			public Class<?> getColumnClass(int col) {
				// Column 1 as Boolean and column 2 as Double give the table its checkbox and
				// number editors; the casts on read-back depend on these classes.
				return col == 1 ? Boolean.class : col == 2 ? Double.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				// Column 0 shows the price list type description and is read-only.
				return col > 0;
			}
		};
		// Rows follow the order of transCost, so row i is read back into transCost.get(i). A type
		// missing from the database shows as "".
		for (TcClient tc : c.transCost)
			costs.addRow(new Object[]{db.findById(TipoListino.class, tc.idTL).map(t -> t.descr).orElse(""),
					tc.perc, tc.transport, tc.pay});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(fields, BorderLayout.NORTH);
		panel.add(new JScrollPane(notes), BorderLayout.CENTER);
		JScrollPane table = new JScrollPane(new JTable(costs));
		table.setPreferredSize(new java.awt.Dimension(400, 100));
		panel.add(table, BorderLayout.SOUTH);
		// In read-only mode the dialog is never shown and nothing is saved; Cancel also saves
		// nothing.
		if (app.readOnly || !app.askOkCancel(panel, c.toString())) return;
		c.name = texts[1].getText();
		c.address = texts[2].getText();
		c.city = texts[3].getText();
		c.state = texts[4].getText();
		c.agent = texts[5].getText();
		c.notes = notes.getText();
		if (discount.getSelectedItem() != null) c.discountClass = ((DiscountClass) discount.getSelectedItem()).idD;
		for (int i = 0; i < c.transCost.size(); i++) {
			TcClient tc = c.transCost.get(i);
			// Each cost row is tagged with the client code and stored before the client itself.
			tc.client = c.code;
			tc.perc = (Boolean) costs.getValueAt(i, 1);
			tc.transport = ((Number) costs.getValueAt(i, 2)).doubleValue();
			tc.pay = (String) costs.getValueAt(i, 3);
			db.upsert(tc);
		}
		db.upsert(c);
	}

	@Override
	public final String toString() {
		switch (getType()) {
			case root:
				return WinPrice.bundle.getString("Preventivi");
			case client:
				return value.toString();
			default:
				// An estimation is labelled with the name that Estimation.nameOf derives from its
				// file name.
				return Estimation.nameOf(((StorageItem) value).getName());
		}
	}
}
