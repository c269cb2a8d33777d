package com.mirivia.swingEx.table;

import com.mirivia.swingEx.apps.AppFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Cancella la riga "Row", dopo conferma.
 */
final class DeleteRowAction extends AbstractAction {
	private final TableModelSb model;

	DeleteRowAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The row is removed only if the user answers yes; the "Row" value must hold an Integer.
		if (AppFrame.getInstance().askYesNo(DataTable.bundle.getString("Cancellare"), null))
			model.removeRow((Integer) getValue("Row"));
	}
}
