/*
 * Menu action that starts an ImportEstimationsTask, a Worker owned by the main application window.
 */
package winprice;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Avvia il task di aggiornamento
 * 
 */
@SuppressWarnings("serial")
final class ImportEstimationsAction extends AbstractAction {

	/** Riferimento */
	final EstimationPanel panel;

	/** Costruttore */
	ImportEstimationsAction(final EstimationPanel panel, final String s1) {
		super(s1);
		this.panel = panel;
	}

	/** Task */
	@Override
	public final void actionPerformed(final ActionEvent e) {
		(new ImportEstimationsTask(this, WinPrice.getInstance2())).start();
	}

}
