package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Stampa la tabella.
 */
final class PrintTableAction extends AbstractAction {
	private final TableModelSb model;

	PrintTableAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Needs no "Row" or "Col" value; the whole table is printed.
		TableModelSb.printTable(model);
	}
}
