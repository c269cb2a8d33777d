package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Stampa la tabella.
 */
final class TableModelSbClosure4 extends AbstractAction {
	private final TableModelSb model;

	TableModelSbClosure4(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		TableModelSb.access$400(model);
	}
}
