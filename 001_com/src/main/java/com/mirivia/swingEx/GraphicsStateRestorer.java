/*
 * Snapshots a Graphics2D's transform, colour, font and clip on construction and puts them back in
 * close, so a try-with-resources block can change them freely; stroke, composite and rendering
 * hints are not captured.
 */
package com.mirivia.swingEx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

public final class GraphicsStateRestorer implements AutoCloseable {
	private final Graphics2D graphics;
	private final AffineTransform savedTransform;
	private final Color savedColor;
	private final Font font;
	private final Shape savedClip;
	
	public GraphicsStateRestorer(Graphics2D graphics) {
		this.graphics = graphics;
		this.savedTransform = this.graphics.getTransform();
		this.savedColor = this.graphics.getColor();
		this.font = this.graphics.getFont();
		this.savedClip = this.graphics.getClip();
	}
	
	@Override
	public final void close() {
		this.graphics.setTransform(this.savedTransform);
		this.graphics.setColor(this.savedColor);
		this.graphics.setFont(this.font);
		this.graphics.setClip(this.savedClip);
	}
}
