/*
 * Button action that opens the arrange object's own dialog, leaving preview mode and the file
 * selection unchanged.
 */
package com.mirivia.printing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class SetupAction extends AbstractAction {
	private PrintFileChooser owner;

	// viene aggiunto come pulsante in PrintFileChooser
	SetupAction(PrintFileChooser owner, String label, Icon icon) {
		super(label, icon);
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		owner.arrange.showDialog();
	}
}
