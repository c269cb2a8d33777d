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

	/** annullamento del dialogo
	 *
	 * @param ae evento
	 */
	public final void actionPerformed(ActionEvent ae) {
		owner.result = 0;
		owner.dispose();
	}
}
