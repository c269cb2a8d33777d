/*
 * Lets a component veto AppFrame closing by returning false from canClose.
 */
package com.mirivia.swingEx.apps;

public interface Dismissable {
	boolean canClose();
}
