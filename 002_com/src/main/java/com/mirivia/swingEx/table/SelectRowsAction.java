package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Seleziona le righe che hanno il valore scelto nella colonna "Col".
 */
final class SelectRowsAction extends AbstractAction {
	private final TableModelSb model;

	SelectRowsAction(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		TableModelSb.selectRowsByValue(model, (Integer) getValue("Col"));
	}
}
