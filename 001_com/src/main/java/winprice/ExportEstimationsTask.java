package winprice;

import com.mirivia.storage.StorageItem;
import com.mirivia.swingEx.Worker;

import java.awt.Component;

/**
 * Task esecutivo
 * 
 */
@SuppressWarnings("serial")
final class ExportEstimationsTask extends Worker {

	/** Riferimento */
	private ExportEstimationsAction owner;

	/**
	 * Costruttore che utilizza la chiusura di questa classe
	 */
	ExportEstimationsTask(final ExportEstimationsAction owner, final Component owner2) {
		// owner2 is the component the worker is attached to; owner supplies the panel.
		super(owner2);
		this.owner = owner;
	}

	@Override
	public final void work() {
		// trova il nodo dell'albero
		StorageItem estimation = null;
		final EstimationNode node =
				(EstimationNode) owner.panel.estimationTree.getSelectedNode();
		// se è un nodo del preventivo carica quel preventivo
		if (node.getType() == EstimationNode.Type.estimation)
			estimation = (StorageItem) node.value;
		// Any node other than an estimation passes null as the estimation.
		EstimationPanel.access$600(owner.panel, estimation);
	}

}
