/*
 * Parameterless boolean test; In18Description.save accepts one as a parameter.
 */
package com.beldenex.db;

@FunctionalInterface
public interface Condition {
	boolean test();
}
