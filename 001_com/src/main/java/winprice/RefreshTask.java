package winprice;

import com.mirivia.swingEx.Worker;

import java.awt.Component;

/**
 * Task esecutivo
 * 
 */
@SuppressWarnings("serial")
final class RefreshTask extends Worker {

	/** Riferimento */
	private IClosure8 owner;

	/**
	 * Costruttore che utilizza la chiusura di questa classe
	 */
	RefreshTask(final IClosure8 owner, final Component owner2) {
		super(owner2);
		this.owner = owner;
	}

	@Override
	public final void work() {
		EstimationPanel.access$700(owner.panel);
	}
}
