/*
 * Cancels a dialog without committing any page: it sets result to 0 and disposes the FrameDialog,
 * or the DataDialog when no frame was given.
 */
package com.mirivia.swingEx.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
  Azione per Cancel
*/
final class CancelAction extends AbstractAction {
	private DataDialog owner;

	CancelAction(DataDialog owner, String actionCommand, Icon icon) {
		super(actionCommand, icon);
		this.owner = owner;
	}

	private FrameDialog frame;

	CancelAction(FrameDialog frame, String actionCommand, Icon icon) {
		super(actionCommand, icon);
		this.frame = frame;
	}

	/** annullamento del dialogo
	 *
	 * @param ae evento
	 */
	public final void actionPerformed(ActionEvent ae) {
		if (frame != null) {
			frame.result = 0;
			frame.dispose();
			return;
		}
		// Reached only when built with a DataDialog, so owner is non-null here.
		owner.result = 0;
		owner.dispose();
	}
}
