package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Cerca un valore nella colonna "Col".
 */
final class TableModelSbClosure6 extends AbstractAction {
	private final TableModelSb model;

	TableModelSbClosure6(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		TableModelSb.access$500(model, (Integer) getValue("Col"));
	}
}
