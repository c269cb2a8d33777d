package winprice;

import com.mirivia.swingEx.Worker;
import com.mirivia.swingEx.apps.Splash;
import com.mirivia.utils.AppUtils;

import java.awt.Component;
import java.util.Optional;

/** Duplica la pagina corrente */
@SuppressWarnings({ "serial" })
final class DuplicateEstimationTask extends Worker {

	/** Riferimento */
	private EstimationPanel panel;

	DuplicateEstimationTask(final EstimationPanel panel, final Component comp) {
		super(comp);
		this.panel = panel;
	}

	/** Duplica la pagina corrente */
	@Override
	public final void work() {
		// ricava la pagina corrente
		final EstimationPage page = panel.getCurrent().get();
		// chiedi a quale cliente associare
		Client client;
		if ((client = EstimationPanel.askForClient(panel, null)) == null) return;
		// cerca un eventuale nodo in albero se è stato aperto
		final Optional<EstimationNode> optional =
				EstimationPanel.findChild(panel,
						(EstimationNode) panel.estimationTree.getModel()
								.getRoot(),
						client);
		final Estimation estimation = page.getDocument();
		try ( // apri uno splash screen
				Splash splash =
						new Splash(WinPrice.iconRtb,
								WinPrice.bundle.getString("DuplicaP"),
								WinPrice.getInstance2().getAppName(),
								Splash.Mode.left_center)) {
			splash.open();
			// associa il preventivo al cliente scelto
			estimation.changeClient(client);
			// aggiorna il nodo del cliente se presente
			panel.forwardAction.setEnabled(false);
			panel.backAction.setEnabled(false);
			optional.ifPresent((final EstimationNode node) -> {
				if (node.getType() == EstimationNode.Type.client)
					panel.estimationTree.refreshNode(node);
			});
		} catch (final Throwable ignored) {
			AppUtils.logError(ignored);
		}
	}

}
