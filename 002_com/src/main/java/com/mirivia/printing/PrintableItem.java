/*
 * Functional interface: only header is required, and draw does nothing by default.
 */
package com.mirivia.printing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

@FunctionalInterface
public interface PrintableItem {
	String header();
	public default void draw(Graphics2D g,AffineTransform at,double scale) {};

}
