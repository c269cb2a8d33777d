package com.mirivia.swingEx.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Modifica la riga "Row".
 */
final class TableModelSbClosure9 extends AbstractAction {
	private final TableModelSb model;

	TableModelSbClosure9(TableModelSb model, String name) {
		super(name);
		this.model = model;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		model.editRowDialog((Integer) getValue("Row"));
	}
}
