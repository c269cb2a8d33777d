/*
 * Meant for try-with-resources around painting code. The constructor takes a snapshot of the four
 * values and close writes the same objects back. Any change made to those values inside the block
 * is therefore undone before later painting uses the same Graphics2D.
 */
package com.mirivia.swingEx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Captures transform, color, font and clip of a Graphics2D and restores them on close.
 */
public final class GraphicsStateSaver implements AutoCloseable {
	private final AffineTransform transform;
	private final Color color;
	private final Font font;
	private final Shape clip;
	private final Graphics2D graphics;
	
	public GraphicsStateSaver(Graphics2D graphics) {
		this.graphics = graphics;
		transform = graphics.getTransform();
		color = graphics.getColor();
		font = graphics.getFont();
		clip = graphics.getClip();		
	}
	
	@Override
	public final void close() {
		graphics.setTransform(transform);
		graphics.setColor(color);
		graphics.setFont(font);
		// A null clip captured earlier is passed back as is, which removes clipping again.
		graphics.setClip(clip);
	}
}
