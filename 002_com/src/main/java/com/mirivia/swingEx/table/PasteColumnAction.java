package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Incolla nelle righe selezionate la colonna "Col" della riga copiata.
 */
final class PasteColumnAction extends AbstractAction {
	private final TableModelSb model;

	PasteColumnAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The "Col" value picks which column of the copied row is pasted into the selected rows.
		TableModelSb.pasteColumn(model, (Integer) getValue("Col"));
	}
}
