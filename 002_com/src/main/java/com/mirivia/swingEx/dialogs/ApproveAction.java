/*
 * Confirms a dialog: it commits the current page with validation, and only if that succeeds does
 * it set result to 1 and dispose the dialog; it serves either a FrameDialog or a DataDialog.
 */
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

	private FrameDialog frame;

	ApproveAction(FrameDialog frame, String actionCommand, Icon icon) {
		super(actionCommand, icon);
		this.frame = frame;
	}

	/** conferma del dialogo
	 *
	 * @param ae evento
	 */
  @SuppressWarnings("unchecked")
  public final void actionPerformed(ActionEvent ae) {
    // Each constructor sets only one of frame and owner, so a non-null frame picks this branch.
    if (frame != null) {
      if (((AbstractDialog) frame.getCurrent().get()).commit(true)) {
        frame.result = 1;
        frame.dispose();
      }
      return;
    }
    // A failed commit leaves the dialog open with result unchanged.
    if (((DataPage)owner.getCurrent().get()).commit(true)) {
			owner.result = 1;
			owner.dispose();
		}
	}
}
