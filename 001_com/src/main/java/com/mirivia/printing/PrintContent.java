package com.mirivia.printing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Component responsible for drawing and providing print page header text
 */
@FunctionalInterface
public interface PrintContent {

	/**
	 * Only header() is abstract, so a lambda can supply it; draw does nothing unless overridden.
	 */
	String header();
	/**
	 * draw the contents on the specified graphic context.
	 * @param g the graphic context
	 * @param t the current transform on the context
	 * @param textXlate the amount to use when translating text
	 */
	public default void draw(Graphics2D g,AffineTransform t,double textXlate) {}
}
