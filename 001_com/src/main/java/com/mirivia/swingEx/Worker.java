package com.mirivia.swingEx;

import com.mirivia.swingEx.apps.AppFrame;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Background task: {@link #work()} runs in its own thread while the given
 * component (if any) shows the wait cursor; an error is reported to the user.
 */
public abstract class Worker extends Thread {
	private final Component component;

	protected Worker(Component component) {
		this.component = component;
	}

	/** The work done in the background */
	public abstract void work();

	private void setCursor(int type) {
		if (component != null)
			SwingUtilities.invokeLater(() -> component.setCursor(Cursor.getPredefinedCursor(type)));
	}

	@Override
	public final void run() {
		setCursor(Cursor.WAIT_CURSOR);
		try {
			work();
		} catch (Throwable e) {
			if (AppFrame.getInstance() != null) AppFrame.getInstance().showException(e);
		} finally {
			setCursor(Cursor.DEFAULT_CURSOR);
		}
	}
}
