package com.mirivia.printing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class PreviewAction extends AbstractAction {
	private PrintFileChooser owner;

	// viene aggiunto come pulsante in PrintFileChooser
	PreviewAction(PrintFileChooser owner, String label, Icon icon) {
		super(label, icon);
		this.owner = owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		// Set before approving so that the mode is already chosen when the save dialog returns.
		owner.previewMode = true;
		// senza file selezionato chooseFile() sceglie la stampa diretta
		owner.setSelectedFile(null);
		owner.approveSelection();
	}
}
