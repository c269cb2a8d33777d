package com.mirivia.swingEx;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PClosure3 extends AbstractAction {
	PClosure3(String name, EditorWidget ew) {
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
