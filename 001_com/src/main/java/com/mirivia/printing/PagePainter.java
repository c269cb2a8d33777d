/*
 * Paints one printed page. It clips to the whole page and tiles the optional background image of
 * the PrintJob at reduced opacity. It then draws each PrintContent in items with a y-flipped
 * transform, restoring the graphics state around each one. PrintJob fills items through its
 * operations field.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.GraphicsStateRestorer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.RescaleOp;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;

final class PagePainter implements Printable {
	ArrayList<PrintContent> items = new ArrayList<PrintContent>();
    private PrintJob printJob;

	PagePainter(PrintJob printJob) {
		this.printJob = printJob;
	}
	
	@Override
	public final int print(Graphics g, PageFormat format, int pageIndex) {
		final Graphics2D g2 = (Graphics2D)g;
		// Flips y so bottom-up coordinates map to Java2D: y' = height - y, so on an 842-high page
		// y 42 lands at 800.
		AffineTransform affineTransform = new AffineTransform(1, 0, 0, -1, 0, format.getHeight());
		Shape old = g2.getClip();
		g2.setClip(new Rectangle2D.Double(0, 0, format.getWidth(), format.getHeight()));
		if(printJob.image != null) {
			// The fourth factor halves the fourth band (alpha for an ARGB image), so the
			// background prints at half opacity.
			float[] scale = new float[] {1, 1, 1, 0.5F};
			float[] _scale = new float[] {0, 0, 0, 0};
			RescaleOp rop = new RescaleOp(scale, _scale, null);
			// Tiles from the origin in steps of the image size until the page width and height are
			// covered.
			for(int i = 0; i < format.getWidth(); i += printJob.image.getWidth()) {
				for(int j = 0; j < format.getHeight(); j += printJob.image.getHeight()) {
					g2.drawImage(printJob.image, rop, i, j);
				}
			}
		}
		Font old2 = g2.getFont();
        g2.setPaint(Color.black);
		items.forEach(i-> {
			try(GraphicsStateRestorer gsr = new GraphicsStateRestorer(g2)) {
				i.draw(g2, affineTransform, format.getHeight());
			}
		});
		g2.setFont(old2);
		g2.setClip(old);
		// Always returns PAGE_EXISTS; the Book that holds this painter decides how many pages
		// exist.
		return 0;
	}
}
