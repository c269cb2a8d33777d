package winprice;

import com.mirivia.swingEx.Worker;

import java.awt.Component;

/**
 * Task esecutivo
 * 
 */
@SuppressWarnings("serial")
final class ImportEstimationsTask extends Worker {

	/** Riferimento */
	private ImportEstimationsAction owner;

	/**
	 * Costruttore che utilizza la chiusura di questa classe
	 */
	ImportEstimationsTask(final ImportEstimationsAction owner, final Component owner2) {
		super(owner2);
		this.owner = owner;
	}

	@Override
	public final void work() {
		// The whole import is carried out by the panel, inside this Worker's work().
		EstimationPanel.access$700(owner.panel);
	}
}
