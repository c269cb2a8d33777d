package com.mirivia.swingEx.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
  Azione per OK
*/
final class ApproveAction extends AbstractAction {
	private DataDialog owner;

	ApproveAction(DataDialog owner, String actionCommand, Icon icon) {
		super(actionCommand, icon);
		this.owner = owner;
	}

	/** conferma del dialogo
	 *
	 * @param ae evento
	 */
  @SuppressWarnings("unchecked")
  public final void actionPerformed(ActionEvent ae) {
    if (((DataPage)owner.getCurrent().get()).commit(true)) {
			owner.result = 1;
			owner.dispose();
		}
	}
}
