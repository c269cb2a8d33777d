package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Copia la riga indicata dal valore "Row".
 */
final class CopyRowAction extends AbstractAction {
	private final TableModelSb model;

	CopyRowAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The "Row" value must be set before the action runs; the cast fails on anything but an
		// Integer.
		TableModelSb.copyRow(model, (Integer) getValue("Row"));
	}
}
