/*
 * Swing action that works on the node selected in the estimation tree. A client node has its
 * client refreshed, and any other node is opened through EstimationPanel.openEstimation.
 */
package winprice;

import com.mirivia.swingEx.tree.IconTreeModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Aggiorna il cliente selezionato oppure elabora il nodo selezionato */
@SuppressWarnings({ "serial" })
final class EditNodeAction extends AbstractAction {

	/** Riferimento */
	private EstimationPanel panel;

	/** Crea una nuova azione */
	EditNodeAction(final EstimationPanel panel, final String text) {
		super(text);
		this.panel = panel;
	}

	/** Azione */
	@Override
	public final void actionPerformed(final ActionEvent event) {
		final EstimationNode node =
				(EstimationNode) panel.estimationTree.getSelectedNode();
		try {
			switch (node.getType()) {
			case client:
				EstimationNode.refreshClient((Client) node.value);
				break;
			default:
				EstimationPanel.openEstimation(panel, node);
			}
			((IconTreeModel) panel.estimationTree.getModel())
					.nodeStructureChanged(node);
		} catch (final Throwable ex) {
			// Errors raised while refreshing or opening are shown to the user instead of being
			// thrown.
			WinPrice.getInstance2().showException(ex);
		}
	}

}
