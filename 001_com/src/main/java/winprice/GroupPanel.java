package winprice;

import com.mirivia.swingEx.ScrollablePanel;
import com.mirivia.swingEx.combo.ItemListModel;
import com.mirivia.swingEx.combo.SearchComboBox;
import com.mirivia.swingEx.combo.SelectableItem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import javax.swing.ImageIcon;

/*** Pannello per il disegno del gruppo selezionato */
@SuppressWarnings("serial")
public final class GroupPanel
		extends ScrollablePanel
		implements
			MouseListener {

	/** Lista degli elementi */
	private final SearchComboBox<SelectableItem<Item>> itemCombo;

	/** Il gruppo */
	private Group group;

	/** La scala */
	private double scale;

	/** Icone cache */
	private final HashMap<GroupNode, ImageIcon> iconCache = new HashMap<>();

	/** Crea il panello */
	public GroupPanel(
			final SearchComboBox<SelectableItem<Item>> itemCombo) {
		// The panel is opaque, so paint must cover its whole area; paint clears it before drawing.
		super();
		setOpaque(true);
		// memorizza riferimenti
		this.itemCombo = itemCombo;
		// inizializza il pannello per accettare l'aggiunta dei componenti
		addMouseListener(this);
	}

	/** Imposta il gruppo */
	public final void setGroup(final Group group) {
		// paint and getPreferredSize read the group without a null check, so it has to be set
		// before the panel is laid out or painted.
		this.group = group;
	}

	/** Stampa il pannello */
	@Override
	public final void paint(final Graphics g) {
		final Graphics2D g2D = (Graphics2D) g;
		g.clearRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		// disegna lo schizzo
		for (final GroupNode node : group.nodes) {
			// stampa l'icona scalata sui limiti del nodo
			final ImageIcon image = iconCache.get(node);
			// Each node needs an entry in iconCache, which mouseReleased rebuilds after every
			// change. The transform stretches the icon onto the node bounds: a node 120 wide drawn
			// from a 60-pixel icon gets an x scale of 2.
			g2D.drawImage(image.getImage(),
					new AffineTransform(
							node.bounds.width / image.getIconWidth(), 0, 0,
							node.bounds.height / image.getIconHeight(),
							node.bounds.x, node.bounds.y),
					WinPrice.getInstance2());
		}
	}

	// viene mostrata una barra di scrollo di dimensioni sufficienti a
	// contenere l'intera visualizzazione
	@Override
	public final Dimension getPreferredSize() {
		// dimensione minima del pannello
		final Dimension afixeddimension = new Dimension(600, 400);
		// ricava i limiti del disegno
		final Rectangle2D.Double bounds = group.getBounds2();
		// With no drawing bounds the minimum of 600 x 400 is kept. Otherwise 20 pixels of margin
		// are added: x 550 plus width 100 gives a width of 670.
		if (bounds != null) {
			// margine orizzontale
			if (bounds.x + bounds.width + 20 > afixeddimension.width)
				afixeddimension.width =
						(int) Math.ceil(bounds.x + bounds.width + 20);
			// margine verticale
			if (bounds.y + bounds.height + 20 > afixeddimension.height)
				afixeddimension.height =
						(int) Math.ceil(bounds.y + bounds.height + 20);
		}
		return afixeddimension;
	}

	// ------------------------------> Mouse Listener <------------------------
	// attacca un nuovo elemento della lista combo nel gruppo sulla base delle
	// coordinate corrispondenti
	@Override
	public final void mouseReleased(final MouseEvent event) {
		// indica se la scena è cambiata
		boolean repaint = false;
		// cancella l'articolo più recente
		if (event.getButton() == MouseEvent.BUTTON3) {
			// non ci sono elementi
			if (group.nodes.isEmpty())
				return;
			// ricava l'ultimo elemento
			final GroupNode node = group.nodes.get(group.nodes.size() - 1);
			// rimuovi dal gruppo
			group.nodes.remove(node);
			// scollega i vicini
			for (int i = 0; i < node.neighbors.length; i++)
				if (node.neighbors[i] != null)
					node.neighbors[i].neighbors[(i + 2) % 4] = null;
			// aggiungi l'item alla lista
			itemCombo.addItem(new SelectableItem<>(node.item,
					node.item.getShortType(), node.item.measures.describe(),
					node.item.getDrawingIcon(itemCombo)));
			// la scena è aggiornata
			repaint = true;
		} else {
			// ricava l'articolo selezionato, se non ce n'è uno, inutile andare
			// oltre
			@SuppressWarnings("unchecked")
			final SelectableItem<Item> selItem =
					(SelectableItem<Item>) itemCombo.getSelectedItem();
			if (selItem == null)
				return;
			// The node is added only when the group is empty, or when the click falls beside a
			// free side of an existing node. The first node fixes the scale by fitting into the
			// panel, and later nodes reuse that scale.
			final Item item = selItem.value;
			// crea un nuovo nodo del gruppo
			final GroupNode node = new GroupNode(item);

			// ------ AGGIUNGI UN ELEMENTO ------------- allora
			// se la lista è vuota si parte dal centro della scena
			if (group.nodes.isEmpty()) {
				// disegna il primo che magari è grande e lo ridimensiona
				scale = node.fitInto(getSize());
				// aggiungi alla lista
				repaint = true;
				// altrimenti tenta di aggiungere se vicino a qualche elemento
			} else {
				// scorri gli elementi già in lista
				for (final GroupNode node1 : group.nodes) {
					// ingrandisci il rettangolo per avere un ampio margine di
					// sensibilità
					final Rectangle bounds = new Rectangle();
					// The bounds are grown by 15 on each side. A positive outcode means the point
					// lies outside the real bounds, so only clicks in this 15-pixel ring are
					// accepted.
					bounds.setRect(node1.bounds);
					bounds.grow(15, 15);
					int bit;
					// se il punto si trova nell'area di un bordo
					if (bounds.contains(event.getPoint())
							&& (bit = node1.bounds.outcode(event.getX(),
									event.getY())) > 0) {
						// ricava l'indice del primo bit del lato
						int position = 0;
						// Outcode bits are OUT_LEFT=1, OUT_TOP=2, OUT_RIGHT=4 and OUT_BOTTOM=8, so
						// position becomes 0 left, 1 top, 2 right or 3 bottom, and (position + 2)
						// % 4 is the opposite side. A corner sets two bits and the lowest wins: 6
						// (top+right) gives 1.
						while ((bit & 1) == 0) {
							bit = bit >> 1;
							position++;
						}
						// il nodo non ci sia già un vicino su quel lato allora
						if (node1.neighbors[position] != null)
							continue;
						// { Lati sinistro e destro }
						// prova a specchiarlo, esso va specchiato nel caso
						// visivamete dista maggiormente dal rettangolo giusto
						if (position % 2 == 0)
							node.mirrored =
									Math.abs(
											event.getY()
													- bounds.y) > Math
															.abs(event.getY()
																	- bounds.y
																	- bounds.height);
						// { Lati superiore e inferiore }
						else
							// prova a specchiarlo, esso va specchiato nel caso
							// visivamete dista maggiormente dal rettangolo
							// giusto
							node.mirrored =
									Math.abs(
											event.getX()
													- bounds.x) > Math
															.abs(event.getX()
																	- bounds.x
																	- bounds.width);
						// calcola le coordinate del nuovo nodo
						node.placeAdjacent(scale, position, node1);
						// indicalo come vicino del nodo preesistente
						node1.neighbors[position] = node;
						// indicalo come vicino di questo nodo viceversa
						node.neighbors[(position + 2) % 4] = node1;
						// aggiungi alla lista
						repaint = true;
						// nel caso fosse riuscito ad aggiungere fa in modo che
						// la scena si ricarichi
						break;
					}
				}
			}
			// se il nodo è stato aggiunto inseriscilo nel gruppo e toglilo
			// dalla lista combo
			if (repaint) {
				// The item leaves the combo only once its node is actually placed, so a click away
				// from any node keeps it selectable.
				group.nodes.add(node);
				// rimuovi dalla lista combo
				((ItemListModel<SelectableItem<Item>>) itemCombo.getModel())
						.removeElement(selItem);
			}
		}
		// ricrea le icone
		if (repaint) {
			// crea le icone
			iconCache.clear();
			// This runs after a placement or after a right-click removal of the last node. The
			// cache is rebuilt for every node so paint never finds a missing icon.
			for (final GroupNode node : group.nodes)
				iconCache.put(node, node.item.getDrawingIcon(this));
			// forza il ridisegno: il validate deve essere usato per occupare
			// nuovamente il layout del viewport
			validate();
			// getPreferredSize depends on the group bounds, so layout is redone to let the scroll
			// extent follow the drawing.
			invalidate();
			repaint();
		}
	}

	/*** Non usato */
	@Override
	public final void mouseClicked(final MouseEvent e) {
	}

	/*** Non usato */
	@Override
	public final void mousePressed(final MouseEvent e) {
	}

	/*** Non usato */
	@Override
	public final void mouseEntered(final MouseEvent e) {
	}

	/*** Non usato */
	@Override
	public final void mouseExited(final MouseEvent e) {
	}
}
