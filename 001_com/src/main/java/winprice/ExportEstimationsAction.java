/*
 * Menu action that hands the export work to an ExportEstimationsTask, a Worker owned by the main
 * application window.
 */
package winprice;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Carica il preventivo selezionato */
@SuppressWarnings({ "serial" })
final class ExportEstimationsAction extends AbstractAction {

	/** Riferimento */
	final EstimationPanel panel;

	/** Costruttore */
	ExportEstimationsAction(final EstimationPanel panel, final String text) {
		super(text);
		this.panel = panel;
	}

	/** Task */
	@Override
	public final void actionPerformed(final ActionEvent event) {
		// The task reads the panel field to find the selected tree node.
		new ExportEstimationsTask(this, WinPrice.getInstance2()).start();
	}

}
