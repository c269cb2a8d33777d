/*
 * Swing action whose enabled state and execution are both governed by one predicate over the
 * action itself.
 */
package com.mirivia.swingEx.apps;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public final class ConditionalAction extends AbstractAction {
	private final Predicate<ConditionalAction> enabledTest;
	private final Consumer<ActionEvent> handler;
	
	public ConditionalAction(String label,Icon icon,String help,Consumer<ActionEvent> handler,Predicate<ConditionalAction> test) {
		super(label,icon);
		enabledTest=test;
		this.handler=handler;
		putValue(Action.SHORT_DESCRIPTION,help);
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The test is checked again at fire time, so a stale enabled flag cannot run the handler.
		if (enabledTest.test(this)) handler.accept(e);
	}
	
	/**
	 * Nothing else here refreshes the enabled flag, so this must be called whenever the state the
	 * predicate reads changes.
	 */
	final void updateEnabled() {
		setEnabled(enabledTest.test(this));
	}
}
