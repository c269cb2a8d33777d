package winprice;

import com.mirivia.swingEx.apps.DocumentTabs;
import com.mirivia.swingEx.dialogs.DialogList;
import com.mirivia.utils.AppUtils;
import com.mirivia.utils.ResourceHandler;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Optional;

import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
final class EstimationTabs extends DocumentTabs<EstimationPage> {

	/** Riferimento */
	final EstimationPanel panel;

	/** Costruttore che inizializza il tabbed pane figlio */
	EstimationTabs(final EstimationPanel panel, final DialogList list) {
		super(list);
		this.panel = panel;
	}

	/** Disegna il logo di WinPrice quando non ci sono pagine aperte */
	@Override
	protected final void paintComponent(final Graphics g) {
		super.paintComponent(g);
		// se non ci sono pagine stampa il logo di WinPrice
		if (panel.pages.getTabCount() == 0)
			try {
				// The logo is centered horizontally, 50 pixels above the middle. The card
				// description sits just above the middle and each line of StartMsg follows below
				// it.
				final int stripeWidth = WinPrice.iconWp2.getIconWidth();
				g.drawImage(WinPrice.iconWp2.getImage(),
						(panel.pages.getWidth() - stripeWidth) / 2,
						panel.pages.getHeight() / 2
								- WinPrice.iconWp2.getIconHeight() - 50,
						this);
				final FontMetrics fontmetric = getFontMetrics(getFont());
				final String text =
						WinPrice.getInstance2().getHwCard().getDescription();
				final int y = fontmetric.stringWidth(text);
				g.drawString(text, (panel.pages.getWidth() - y) / 2,
						panel.pages.getHeight() / 2 - fontmetric.getHeight());
				String text2 = WinPrice.bundle.getString("StartMsg");
				final String texts[] = text2.split("\n");
				for (int i = 0; i < texts.length; i++) {
					text2 = texts[i];
					final int x = fontmetric.stringWidth(text2);
					g.drawString(text2, (panel.pages.getWidth() - x) / 2,
							panel.pages.getHeight() / 2
									+ (i + 1) * fontmetric.getHeight());
				}
			} catch (final Throwable throwable) {
				AppUtils.logError(throwable);
			}
	}

	/** Rivaluta albero connesso */
	@Override
	@SuppressWarnings("unchecked")
	public final void onTabClosed() {
		// ricava il preventivo della pagina corrente
		final EstimationPage page = getCurrent().get();
		final Estimation estimation = page.getDocument();
		// trova il proprietario di guesto preventivo
		final Optional<?> optional = estimation.findClient();
		// When the client no longer exists, the event is logged and the tree is left as it is.
		if (!optional.isPresent()) {
			AppUtils.logInfo("Cliente inesistente");
			return;
		}
		// cerca il cliente
		final EstimationNode root =
				(EstimationNode) panel.estimationTree.getModel().getRoot();
		final Client client = (Client) optional.get();
		// cerca l'albero che contiene il nodo/preventivo di questo cliente
		final Optional<EstimationNode> treeNodeOp =
				EstimationPanel.findChild(panel, root, client);
		// aggiorna il nodo del cliente
		treeNodeOp.ifPresent((final EstimationNode treeNode) -> {
			// Back and forward are disabled before the client's node is refreshed.
			panel.forwardAction.setEnabled(false);
			panel.backAction.setEnabled(false);
			panel.estimationTree.refreshNode(treeNode);
		});
	}

	/** {@inheritDoc} */
	@Override
	public final Object[] createPopupItems(final JPopupMenu menu) {
		// aggiungi un comando per il popup
		menu.add(
				new ModifyAction(this, ResourceHandler.String.BTN_MOD.toString()));
		return new Object[] { true, WinPrice.bundle.getString("DuplicaP"),
				true };
	}

	@Override
	public final void saveAsCurrent() {
		getCurrent().ifPresent((final EstimationPage page) -> {
			// se il salvataggio è stato effettuato aggiorna la toolbar
			if (page.commit(true))
				EstimationPanel.access$1000(panel);
		});
	}

}
