/*
 * Popup action that commits the selected view, saves its document and, on success, refreshes the
 * tab title.
 */
package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SaveAction extends AbstractAction {
	private DocumentTabs owner;

	SaveAction(DocumentTabs owner,String label) {
		super(label);
		this.owner=owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		final ModelDialog panel=(ModelDialog)owner.getCurrent().get();
		if (panel.commit(true) && panel.model.save()) {
			owner.refreshTab(panel.model);
		}
	}
}
