/*
 * Popup action that delegates to DocumentTabs.saveAsCurrent for the selected tab.
 */
package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SaveAsAction extends AbstractAction {
	private DocumentTabs owner;

	SaveAsAction(DocumentTabs owner,String label) {
		super(label);
		this.owner=owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		owner.saveAsCurrent();
	}
}
