package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Modifica la riga "Row".
 */
final class ModifyRowAction extends AbstractAction {
	private final TableModelSb model;

	ModifyRowAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Opens the edit dialog for the row held in the "Row" value, which must be an Integer.
		model.editRowDialog((Integer) getValue("Row"));
	}
}
