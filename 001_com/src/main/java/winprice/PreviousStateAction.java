package winprice;

import com.mirivia.storage.StorageItem;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/** Cambia lo stato del preventivo selezionato */
@SuppressWarnings({ "serial" })
final class PreviousStateAction extends AbstractAction {

	/** Riferimento */
	private EstimationPanel panel;

	/** Crea una nuova azione */
	PreviousStateAction(final EstimationPanel panel, final String text,
			final Icon icon) {
		super(text, icon);
		this.panel = panel;
	}

	/** Azione */
	@Override
	public final void actionPerformed(final ActionEvent event) {
		final StorageItem storageFile =
				(StorageItem) ((EstimationNode) panel.estimationTree
						.getSelectedNode()).value;
		// Stays null if loading or findClient fails; the lookup below still runs.
		Client client = null;
		try {
			// prova a bloccare definitivamente lo stato di questo preventivo
			if (storageFile.tryLock2()) {
				// modifica lo stato dell'item
				final Estimation estimation = Estimation.load(storageFile);
				client = estimation.findClient().get();
				// Steps back with index -1 and no date, unlike NextStateAction, which passes the
				// combo index and calendar date.
				estimation.changeState(storageFile, -1, null);
			} else
				throw new IOException(WinPrice.bundle.getString("LockFile"));
		} catch (final Exception exception) {
			WinPrice.getInstance2().showException(exception);
		} finally {
			// Also runs when tryLock2 returned false.
			storageFile.unlock();
		}
		// cerca il nodo per il cliente richiesto ed aprilo
		final Optional<EstimationNode> optional =
				EstimationPanel.findChild(panel,
						(EstimationNode) panel.estimationTree.getModel()
								.getRoot(),
						client);
		// aggiorna l'iconbar
		optional.ifPresent((final EstimationNode node) -> {
			panel.forwardAction.setEnabled(false);
			panel.backAction.setEnabled(false);
			panel.estimationTree.refreshNode(node);
		});
	}

}
