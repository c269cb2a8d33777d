/*
 * Declares one method, getTitle, that returns a title string.
 */
package com.mirivia.printing;

public interface Titled {
	public abstract String getTitle();
}
