/*
 * Icon-only Swing action that passes each event to a consumer; the label becomes the tooltip and
 * the button text stays empty.
 */
package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public final class ConsumerAction extends AbstractAction {
	private final Consumer<ActionEvent> handler;

	public ConsumerAction(Icon icon,String label,Consumer<ActionEvent> handler) {
		super("",icon);
		this.handler=handler;
		putValue(Action.SHORT_DESCRIPTION,label);
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		handler.accept(e);
	}
}
