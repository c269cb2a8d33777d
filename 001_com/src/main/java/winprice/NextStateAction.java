package winprice;

import com.mirivia.storage.StorageItem;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/** Azione per modificare lo stato del preventivo selezionato */
@SuppressWarnings({ "serial" })
final class NextStateAction extends AbstractAction {

	/** Riferimento */
	private EstimationPanel panel;

	/** Crea una nuova azione */
	NextStateAction(final EstimationPanel panel, final String text,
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
		// Stays null if loading or findClient fails, and the tree lookup below still runs with it.
		Client client = null;
		try {
			// prova a bloccare definitivamente lo stato di questo preventivo
			if (storageFile.tryLock2()) {
				// modifica lo stato dell'item
				final Estimation estimation = Estimation.load(storageFile);
				client = estimation.findClient().get();
				// Built even when not shown, so getSelectedIndex gives the default: 0, or -1 with
				// no instances.
				final JComboBox<Object> cbo =
						new JComboBox<>(estimation.instances.toArray());
				// crea il pannello con il calendario e il combo degli item
				final JPanel dlgPanel = new JPanel();
				dlgPanel.setLayout(new BoxLayout(dlgPanel, BoxLayout.Y_AXIS));
				// The panel's shared calendar is moved into this dialog panel, since a Swing
				// component has a single parent.
				dlgPanel.add(panel.calendar);
				// se è ancora un prevenivo aggiunge la selezione
				if (estimation.getState() == Estimation.State.preventivo)
					dlgPanel.add(cbo);
				// chiedi conferma all'utente
				if (!WinPrice.getInstance2().askYesNo(dlgPanel,
						getValue(SHORT_DESCRIPTION).toString()))
					return;
				// procedi
				estimation.changeState(storageFile, cbo.getSelectedIndex(),
						panel.calendar.getDate());
			} else
				throw new IOException(WinPrice.bundle.getString("LockFile"));
		} catch (final Exception exception) {
			WinPrice.getInstance2().showException(exception);
		} finally {
			// Also runs after a failed lock or a declined confirmation, because the return is
			// inside the try.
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
			// Both state buttons are turned off and the client's node is refreshed after every
			// attempt.
			panel.forwardAction.setEnabled(false);
			panel.backAction.setEnabled(false);
			panel.estimationTree.refreshNode(node);
		});
	}

}
