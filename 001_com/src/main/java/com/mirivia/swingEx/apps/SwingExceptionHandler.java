/*
 * Logs uncaught exceptions through AppUtils.logError. install() registers it on the Swing event
 * dispatch thread by running the assignment there.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.utils.AppUtils;

import javax.swing.SwingUtilities;

public final class SwingExceptionHandler implements Thread.UncaughtExceptionHandler {

	public static void install() throws Exception {
		SwingUtilities.invokeAndWait(()-> Thread.currentThread().setUncaughtExceptionHandler(new SwingExceptionHandler()));
	}
	
	@Override
	public final void uncaughtException(Thread t,Throwable e) {
		AppUtils.logError(e);
	}

}
