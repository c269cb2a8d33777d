/*
 * Action that stores the action command of the firing event as the owner BusyIndicator's selected
 * command, shows it in the owner's command field, then calls the owner's fireActionPerformed.
 */
package com.mirivia.swingEx;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectCommandAction extends AbstractAction {
    private BusyIndicator owner;

    SelectCommandAction(final String name, final BusyIndicator busyIndicator) {
        super(name);
        this.owner = busyIndicator;
    }

    @Override
	public final void actionPerformed(final ActionEvent event) {
        this.owner.selectedCommand = event.getActionCommand();
        this.owner.commandField.setText(this.owner.selectedCommand);
        this.owner.fireActionPerformed();
    }
}
