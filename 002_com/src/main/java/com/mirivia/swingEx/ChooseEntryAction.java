/*
 * Copies the triggering event's action command into the widget's value and its text field, then
 * calls the widget's fireActionPerformed.
 */
package com.mirivia.swingEx;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ChooseEntryAction extends AbstractAction {
	ChooseEntryAction(String name, EditorWidget ew) {
		super(name);
		this.ew = ew;
	}

	private EditorWidget ew;

	@Override
	public final void actionPerformed(ActionEvent e) {
		ew.value = e.getActionCommand();
		ew.textField.setText(ew.value);
		ew.fireActionPerformed();
	}
}
