package winprice;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.printing.Arrange;
import com.mirivia.swingEx.apps.ConsumerAction;
import com.mirivia.swingEx.apps.ModelDialog;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.combo.SelectableItem;
import com.mirivia.swingEx.dialogs.DialogException;
import com.mirivia.swingEx.table.RenderableValue;
import com.mirivia.utils.Holder;
import com.mirivia.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import winprice.dao.Colors;
import winprice.dao.PriceList;

/**
 * The editor of one estimation in the document tabs: its variants (instances), the items of the
 * selected variant with their prices, and the totals with markup, transport and IVA.
 */
@SuppressWarnings("serial")
public final class EstimationPage extends ModelDialog<Estimation, Estimation.UpdateMsg> {

	/**
	 * These are bundle keys for the headers. The array index is the column passed to
	 * Item.getValue.
	 */
	private static final String[] columns = {"Pos", "Draw", "Serie", "MISURE", "Colore", "Hm", "Prezzo", "Totale",
			"Lbl_Discount", "Node", "Note"};
	private final JComboBox<EstimationInstance> instanceCombo = new JComboBox<>();
	private final JComboBox<PriceList> priceListCombo = new JComboBox<>();
	private final JTextField markupField = new JTextField(5), ivaField = new JTextField(5);
	private final JLabel totals = new JLabel();
	/** The taxable of the variant shown, as its totals give it: net of the discounts, with the transport */
	double taxable;
	private final ItemsModel itemsModel = new ItemsModel();
	private final JTable itemTable = new JTable(itemsModel);
	/**
	 * This is true while the combos are refilled, so their listeners do not refresh or change the
	 * price list midway.
	 */
	private boolean loading;

	public EstimationPage() {
		super();
		setLayout(new BorderLayout());
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(instanceCombo);
		top.add(new JButton(new ConsumerAction(WinPrice.iconVariant, WinPrice.bundle.getString("Nuovo"), e -> addVariant())));
		top.add(new JButton(new ConsumerAction(WinPrice.iconDeleteOptionalType, WinPrice.bundle.getString("Delete"), e -> deleteItem())));
		top.add(new JButton(new ConsumerAction(WinPrice.iconGroup, WinPrice.bundle.getString("Raggruppa"), e -> groupItems())));
		top.add(new JButton(new ConsumerAction(WinPrice.iconExplodeGroup, WinPrice.bundle.getString("Esplodi"), e -> explodeGroup())));
		top.add(new JButton(new ConsumerAction(WinPrice.iconExportArchive, WinPrice.bundle.getString("Ordine"), e -> exportOrder())));
		top.add(priceListCombo);
		top.add(new JLabel(WinPrice.bundle.getString("Maggiorazione")));
		top.add(markupField);
		top.add(new JLabel(WinPrice.bundle.getString("IVA")));
		top.add(ivaField);
		add(top, BorderLayout.NORTH);
		itemTable.setRowHeight(64);
		itemTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
				// A scaled cell shows only its icon, without text. Other renderable values style
				// the label themselves.
				super.getTableCellRendererComponent(t, v instanceof ScaledItemCell ? null : v, s, f, r, c);
				setIcon(v instanceof ScaledItemCell ? ((ScaledItemCell) v).createIcon(t) : null);
				if (v instanceof RenderableValue && !(v instanceof ScaledItemCell)) ((RenderableValue) v).render(this);
				return this;
			}
		});
		itemTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2 && itemTable.getSelectedRow() >= 0) editItem(current().items.get(itemTable.getSelectedRow()));
			}
		});
		add(new JScrollPane(itemTable), BorderLayout.CENTER);
		add(totals, BorderLayout.SOUTH);
		instanceCombo.addActionListener(e -> refresh());
		priceListCombo.addActionListener(e -> changePriceList());
	}

	public final Estimation getDocument() {
		return getModel2();
	}

	private EstimationInstance current() {
		return (EstimationInstance) instanceCombo.getSelectedItem();
	}

	@Override
	protected void handleCommand(Estimation.UpdateMsg code, Object[] params) {
		Estimation est = getDocument();
		// A null code or initEI rebuilds both combos and the rate fields. Other messages only
		// redraw the items and totals.
		if (code == null || code == Estimation.UpdateMsg.initEI) {
			loading = true;
			instanceCombo.removeAllItems();
			est.instances.forEach(instanceCombo::addItem);
			priceListCombo.removeAllItems();
			WinPrice.getInstance2().database.priceLists(true).forEach(priceListCombo::addItem);
			priceListCombo.setSelectedItem(est.getPriceList());
			loading = false;
			markupField.setText(Utils.formatDouble(est.getMarkupPercent()));
			ivaField.setText(Utils.formatDouble(est.getIvaPercent()));
		}
		PriceList pl = est.getPriceList();
		// The drawings of all items in every variant are redone with the current price list.
		est.instances.forEach(ei -> ei.allItems().forEach(it -> it.initDrawing(this, pl)));
		refresh();
	}

	private void changePriceList() {
		PriceList pl = (PriceList) priceListCombo.getSelectedItem();
		// The change is ignored while loading or when the list is unchanged. It is refused with a
		// message when the estimation is read-only.
		if (!loading && pl != null && !pl.equals(getDocument().getPriceList()) && canEditQuietly()) {
			getDocument().setPriceList(pl);
			getDocument().refresh();
			handleCommand(Estimation.UpdateMsg.changePL, null);
		}
	}

	/** Computes the totals of the instance into its main item */
	static void recalc(EstimationInstance ei) {
		ei.mainItem.reset();
		for (Item it : ei.items) {
			// Items without a price add nothing to the totals.
			if (it.price == null) continue;
			it.computeTotals(null);
			ei.mainItem.addItemCost(it);
		}
	}

	private void refresh() {
		if (loading) return;
		itemsModel.fireTableDataChanged();
		EstimationInstance ei = current();
		if (ei == null) {
			totals.setText("");
			return;
		}
		recalc(ei);
		Estimation est = getDocument();
		Holder<Double> discount = new Holder<>(0.);
		ei.mainItem.computeTotals(discount);
		// For example, a total of 1000 with a discount of 100 gives a net of 900. With 5%
		// transport that adds 45, giving a taxable of 945, IVA at 22% of 207.90 and a total of
		// 1152.90.
		double net = ei.mainItem.getTotal() - discount.getItem();
		double transport = WinPrice.getInstance2().m_bTransport ? est.applyTransport(net) : 0.;
		taxable = net + transport;
		// Totals are shown only when the reductKey is present. Otherwise the label is empty.
		totals.setText(WinPrice.getInstance2().hasKey(WinPrice.RTKey.reductKey)
				? String.format("%s %s   %s %s   %s %s   %s %s", WinPrice.bundle.getString("Totale"), Utils.formatCurrency(ei.mainItem.getTotal()),
						WinPrice.bundle.getString("Transport"), Utils.formatCurrency(transport),
						WinPrice.bundle.getString("IVA"), Utils.formatCurrency(taxable * est.getIvaRate()),
						WinPrice.bundle.getString("Totale"), Utils.formatCurrency(taxable * (1. + est.getIvaRate())))
				: "");
	}

	/** Prints the selected variant */
	public final void printPage(Arrange arrange) {
		EstimationInstance ei = current();
		if (ei != null && arrange != null) {
			recalc(ei);
			ei.printReport(arrange);
		}
	}

	/** Throws if the estimation is no longer a quote and can't be changed */
	public final boolean canEdit() throws DialogException {
		// This never returns false. Refusal is signalled only by the exception.
		if (getDocument().getState() != Estimation.State.preventivo || WinPrice.getInstance2().readOnly)
			throw new DialogException(WinPrice.bundle.getString("ReadOnly"));
		return true;
	}

	private boolean canEditQuietly() {
		try {
			return canEdit();
		} catch (DialogException ex) {
			WinPrice.getInstance2().showException(ex);
			return false;
		}
	}

	/** Adds a window type of the price list to the selected variant */
	public final void insertType(Type type) {
		EstimationInstance ei = current();
		if (ei == null || !canEditQuietly()) return;
		Item it = new Item(ei, type.type, type.glass, type.series);
		// The position defaults to the next row number.
		it.setRef(Integer.toString(ei.items.size() + 1));
		// The item is added only when its edit dialog is confirmed and priced.
		if (editItem(it)) {
			ei.items.add(it);
			getDocument().refresh();
			refresh();
		}
	}

	private void addVariant() {
		EstimationInstance ei = current();
		if (ei == null || !canEditQuietly()) return;
		// The new variant copies the current one and is numbered after the existing count.
		EstimationInstance n = new EstimationInstance(ei, WinPrice.bundle.getString("Preventivo") + " " + (getDocument().instances.size() + 1));
		getDocument().instances.add(n);
		instanceCombo.addItem(n);
		instanceCombo.setSelectedItem(n);
		getDocument().refresh();
	}

	private void deleteItem() {
		int row = itemTable.getSelectedRow();
		if (row < 0 || !canEditQuietly()) return;
		Item it = current().items.get(row);
		// Grouped items are left alone here without a message.
		if (it.getGroup() != null || !WinPrice.getInstance2().confirmDelete(it.toString(), WinPrice.bundle.getString("Tipo"))) return;
		current().items.remove(row);
		getDocument().refresh();
		refresh();
	}

	/** Edits position, measures, quantity and note of an item and prices it again */
	private boolean editItem(Item it) {
		JPanel p = new JPanel(new GridLayout(0, 2));
		JTextField ref = new JTextField(it.getRef()), l = new JTextField(Utils.formatDouble(it.measures.x)),
				h = new JTextField(Utils.formatDouble(it.measures.y)), hm = new JTextField(Integer.toString(it.howmany));
		JTextArea note = new JTextArea(it.note == null ? "" : it.note, 3, 20);
		p.add(new JLabel(WinPrice.bundle.getString("Posizione")));
		p.add(ref);
		p.add(new JLabel(Item.LH.L.toString()));
		p.add(l);
		p.add(new JLabel(Item.LH.H.toString()));
		p.add(h);
		p.add(new JLabel(WinPrice.bundle.getString("Hm")));
		p.add(hm);
		PriceList pl0 = getDocument().getPriceList();
		ArrayList<JComboBox<Object>> colorCombos = new ArrayList<>(), nodeCombos = new ArrayList<>();
		for (Colors.Sets set : Colors.Sets.values()) {
			JComboBox<Object> c = new JComboBox<>(WinPrice.getInstance2().database.colorChoices(set, pl0, true).toArray());
			for (int i = 0; i < c.getItemCount(); i++)
				if (((SelectableItem<?>) c.getItemAt(i)).value.equals(it.describe(set))) c.setSelectedIndex(i);
			p.add(new JLabel(set.toString()));
			p.add(c);
			colorCombos.add(c);
		}
		String typeGroup = it.findType(pl0).map(t -> t.group).orElse("");
		for (Item.Nodes n : Item.Nodes.values()) {
			// the profiles of the side, from the dxf folder of the series: I bottom, S top, L the sides
			String side = n == Item.Nodes.Sotto ? "I" : n == Item.Nodes.Sopra ? "S" : "L";
			JComboBox<Object> c = new JComboBox<>(WinPrice.getInstance2().dxfDir.resolve(it.series).resolve(typeGroup).resolve(side)
					.listDirectChildren().stream().filter(f -> f.getName().endsWith("dxf")).map(f -> side + "/" + f.getName()).sorted().toArray());
			c.setSelectedItem(it.nodes[n.ordinal()]);
			p.add(new JLabel(n.toString()));
			p.add(c);
			nodeCombos.add(c);
		}
		// an optional of the series to add, with its quantity
		JComboBox<Object> optional = new JComboBox<>(java.util.stream.Stream.concat(java.util.stream.Stream.of(""),
				WinPrice.getInstance2().database.optionalsFor(pl0, it.series, it, false, null).stream()).toArray());
		JTextField optQty = new JTextField("1");
		p.add(new JLabel(WinPrice.bundle.getString("Optional")));
		p.add(optional);
		p.add(new JLabel(WinPrice.bundle.getString("HmOpt")));
		p.add(optQty);
		p.add(new JLabel(WinPrice.bundle.getString("Note")));
		p.add(new JScrollPane(note));
		// Editability is checked again after the dialog, since it may have changed while the
		// dialog was open.
		if (!WinPrice.getInstance2().askOkCancel(p, it.toString()) || !canEditQuietly()) return false;
		try {
			it.setRef(ref.getText());
			it.measures = new RealPoint(Utils.parseDouble(l.getText()), Utils.parseDouble(h.getText()));
			it.howmany = Integer.parseInt(hm.getText().trim());
			it.note = note.getText();
			ArrayList<String> colors = new ArrayList<>();
			for (Colors.Sets set : Colors.Sets.values())
				colors.add(colorCombos.get(set.ordinal()).getSelectedItem() == null ? it.describe(set)
						: (String) ((SelectableItem<?>) colorCombos.get(set.ordinal()).getSelectedItem()).value);
			it.setColors(colors);
			for (int i = 0; i < nodeCombos.size(); i++)
				it.nodes[i] = (String) nodeCombos.get(i).getSelectedItem();
			PriceList pl = getDocument().getPriceList();
			// When the series cannot be applied, editing stops and false is returned.
			if (!it.applySeries(pl, true, null, false)) return false;
			it.updateOptionals(true, null);
			if (optional.getSelectedItem() instanceof Optionals) {
				ItemOptional io = new ItemOptional((Optionals) optional.getSelectedItem(), it);
				io.quantity = Utils.parseDouble(optQty.getText());
				it.extras.add(io);
			}
			it.updateDiscounts();
			it.initDrawing(this, pl);
			getDocument().refresh();
			refresh();
			return true;
		} catch (ParseException | NumberFormatException | DialogException ex) {
			WinPrice.getInstance2().showException(ex);
			return false;
		}
	}

	/** Joins items of the variant into a group, placed side by side in the group panel */
	private void groupItems() {
		EstimationInstance ei = current();
		if (ei == null || !canEditQuietly()) return;
		SearchComboBox<SelectableItem<Item>> items = new SearchComboBox<>(ei.items.stream().filter(i -> i.isSelectable() && i.getGroup() == null)
				.map(i -> new SelectableItem<>(i, i.getRef() + " " + i.getShortType(), i.measures.describe(), i.getDrawingIcon(this))));
		Group g = new Group();
		g.type = WinPrice.bundle.getString("Gruppo") + " " + (ei.groups.size() + 1);
		GroupPanel panel = new GroupPanel(items);
		panel.setGroup(g);
		JPanel p = new JPanel(new BorderLayout());
		p.add(items, BorderLayout.NORTH);
		p.add(new JScrollPane(panel), BorderLayout.CENTER);
		// A group needs at least two members. Otherwise it is discarded.
		if (!WinPrice.getInstance2().askOkCancel(p, WinPrice.bundle.getString("Raggruppa")) || g.nodes.size() < 2) return;
		g.renderDrawing(this);
		ei.groups.add(g);
		ei.linkParents();
		getDocument().refresh();
		refresh();
	}

	/** Splits the group of the selected item back into single items */
	private void explodeGroup() {
		int row = itemTable.getSelectedRow();
		// Only an item that belongs to a group can be exploded.
		if (row < 0 || !canEditQuietly() || current().items.get(row).getGroup() == null) return;
		Group g = current().items.get(row).getGroup();
		for (GroupNode n : g.nodes) {
			n.item.setGroup(null);
			n.item.initGroupDrawing(this);
		}
		current().groups.remove(g);
		getDocument().refresh();
		refresh();
	}

	/** Writes the order of the selected variant to XML (doc folder of the program) */
	private void exportOrder() {
		try {
			if (current() != null) current().exportOrder(getDocument());
		} catch (DialogException ex) {
			WinPrice.getInstance2().showException(ex);
		}
	}

	/** Reads the markup and IVA of the page into the estimation */
	@Override
	public boolean commit(boolean showWarnings) {
		try {
			double markup = Utils.parseDouble(markupField.getText()), iva = Utils.parseDouble(ivaField.getText());
			// Nothing changes unless a rate differs. canEdit then rejects changes to a read-only
			// estimation.
			if (markup != getDocument().getMarkupPercent() || iva != getDocument().getIvaPercent()) {
				canEdit();
				getDocument().setRates(markup, iva);
				getDocument().refresh();
				refresh();
			}
			return true;
		} catch (ParseException | DialogException ex) {
			// With warnings off, a bad value or a read-only estimation fails silently.
			if (showWarnings) WinPrice.getInstance2().showException(ex);
			return false;
		}
	}

	@Override
	public boolean confirm() {
		return commit(true);
	}

	@Override
	public String toString() {
		return getDocument() == null ? "" : getDocument().toString();
	}

	private final class ItemsModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return current() == null ? 0 : current().items.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int col) {
			return WinPrice.bundle.getString(columns[col]);
		}

		@Override
		public Object getValueAt(int row, int col) {
			try {
				return current().items.get(row).getValue(col);
			} catch (NoSuchMethodException | RuntimeException ex) {
				return null;
			}
		}
	}
}
