/*
 * Closes the selected document tab once its view commits and its model confirms. It then notifies
 * the tabs, releases the document lock and removes the dialog.
 */
package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CloseAction extends AbstractAction {
	private DocumentTabs owner;

	CloseAction(DocumentTabs owner,String label) {
		super(label);
		this.owner=owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		ModelDialog d=(ModelDialog)owner.getCurrent().get();
		if (!d.commit(true) || !d.model.confirmClose()) return;
		d.model.getType();
		owner.onTabClosed();
		d.model.close();
		owner.removeDialog(d);
		Runtime.getRuntime().gc();
	}
}
