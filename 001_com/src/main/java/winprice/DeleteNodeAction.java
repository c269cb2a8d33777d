package winprice;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Cancella un nodo dall'albero dei cliente */
@SuppressWarnings("serial")
final class DeleteNodeAction extends AbstractAction {

	/** Riferimento */
	private EstimationPanel panel;

	/** Crea un nuovo comando */
	DeleteNodeAction(final EstimationPanel panel, final String label) {
		super(label);
		this.panel = panel;
	}

	/**
	 * Cancella un nodo dall'abero
	 */
	@Override
	public final void actionPerformed(final ActionEvent event) {
		panel.estimationTree.deleteSelectedNode();
	}

}
