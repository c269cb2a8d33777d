package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Cerca un valore nella colonna "Col".
 */
final class SearchColumnAction extends AbstractAction {
	private final TableModelSb model;

	SearchColumnAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The "Col" value must hold the table column to search, set before the action runs.
		TableModelSb.searchColumn(model, (Integer) getValue("Col"));
	}
}
