/*
 * Paints one Book page. It first tiles an optional half-transparent background image, then draws
 * every queued item in black. Each item gets a transform that flips the y axis. The clip and font
 * are restored afterwards, and PAGE_EXISTS is returned for any pageIndex, since the Book gives
 * each page its own renderer.
 */
package com.mirivia.printing;

import com.mirivia.swingEx.GraphicsStateSaver;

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

final class PageRenderer implements Printable {
	ArrayList<PrintableItem> drawables = new ArrayList<>();
	private BookPrintJob owner;
	
	PageRenderer(BookPrintJob owner) {
		this.owner = owner;
	}
	
	@Override
	public final int print(Graphics g, PageFormat pf, int pageIndex) {
		Graphics2D gg = (Graphics2D) g;
		
		/* Inversione dell'asse y: per Java2D l'origine è in alto a sx. La trasformazione viene passata a ogni
		 * elemento da disegnare. */
		AffineTransform af = new AffineTransform(1, 0, 0, -1, 0, pf.getHeight());
		Shape oldClip = gg.getClip();
		// The clip covers the whole sheet from its corner, not only the imageable area.
		gg.setClip(new Rectangle2D.Double(0, 0, pf.getWidth(), pf.getHeight()));
		if (owner.background != null) {
			float[] scales = { 1f, 1f, 1f, 0.5f };	// 0.5 è l'opacità
			float[] offsets = new float[4];
			RescaleOp rop = new RescaleOp(scales, offsets, null);
			// For example, a 612-wide page with a 200-pixel tile draws at x = 0, 200, 400 and 600,
			// and the clip trims the last tile.
			for (int x = 0; x < pf.getWidth(); x += owner.background.getWidth())
				for (int y = 0; y < pf.getHeight(); y += owner.background.getHeight())
					gg.drawImage(owner.background, rop, x, y);
		}

		Font oldFont = gg.getFont();
		gg.setPaint(Color.black);
		drawables.forEach(item -> {
			// Each item draws inside its own saved graphics state, so its changes do not leak into
			// the next item.
			try (GraphicsStateSaver gss = new GraphicsStateSaver(gg)) {
				item.draw(gg, af, pf.getHeight());
			}
		});
		gg.setFont(oldFont);
		gg.setClip(oldClip);
		return Printable.PAGE_EXISTS;
	}
	
}
