/*
 * Builds padded RGB copies of Swing icons for painting. paddedIconImage sizes a new image,
 * prepares it with the canvas helpers and draws the icon shifted by the margin.
 */
package com.mirivia.crypto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

public final class IconImages {

	private IconImages() {
	}

	public static Graphics2D createCanvas(BufferedImage img) {
		return createCanvasWithColors(img, Color.white, Color.black);
	}
	
	public static Graphics2D createCanvasWithColors(BufferedImage img, Color bkgColor, Color drawColor) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setBackground(bkgColor);
		g.setColor(drawColor);
		// The clear paints the whole image in the background colour set just above, so that colour
		// must be set first; without the clear, a TYPE_INT_RGB image starts black.
		g.clearRect(0, 0, img.getWidth(), img.getHeight());
		return g;
	}
	
	public static BufferedImage paddedIconImage(ImageObserver iconPaintComponent, ImageIcon icon, Dimension edgeSize) {
		BufferedImage bImage = null;
		ImageIcon img = icon;
		if (img != null && img.getIconHeight() > 0 && img.getIconWidth() > 0) {
			// The margin is added on both sides: a 16x16 icon with edgeSize 4x2 gives a 24x20
			// image. A null or zero-sized icon makes the method return null.
			bImage = new BufferedImage(img.getIconWidth() + 2 * edgeSize.width, img.getIconHeight() + 2 * edgeSize.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = createCanvas(bImage);
			AffineTransform af = AffineTransform.getTranslateInstance(edgeSize.width, edgeSize.height);
			g2d.drawImage(img.getImage(), af, iconPaintComponent);
		}
		return bImage;
	}

}
