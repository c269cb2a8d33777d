/*
 * Lets components veto closing the application frame.
 */
package com.mirivia.swingEx.apps;

public interface CloseGuard {
	boolean canClose();
}
