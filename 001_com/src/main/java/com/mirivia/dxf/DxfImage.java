/*
 * Renders a Drawable into an RGB image, scaled to fit its bounds and centred with a 2-pixel
 * margin. The background is palette entry 0, and entities without a colour use index 7.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class DxfImage {
	private static short defaultColor = 7;
	private final DxfColorModel colorModel;
	private Drawable drawable;
	private final RealPoint maxPoint = new RealPoint();
	private final RealPoint minPoint = new RealPoint();

	public DxfImage() {
		this.colorModel = DxfColorModel.createDefault();
	}

	public DxfImage(Color bkgr) {
		this.colorModel = new DxfColorModel(bkgr);
	}

	public final void setDrawable(final Drawable drawable) {
		if (drawable != null) {
			this.drawable = drawable;
			// Bounds start inverted, so the first point computeBounds reports replaces them.
			this.maxPoint.x = this.maxPoint.y = -1e30;
			this.minPoint.x = this.minPoint.y = +1e30;
			drawable.computeBounds(this.minPoint, this.maxPoint, null, null, true);
		} else {
			this.drawable = null;
		}
	}

	public final BufferedImage render(Dimension sz) {
		Dimension size = new Dimension(sz.width, sz.height);
		// A negative dimension is derived from the other one to keep the drawing's aspect ratio;
		// width 100 with bounds 200 by 50 gives height 25.
		if (size.height < 0) {
			size.height = (int) (size.width * (this.maxPoint.y - this.minPoint.y) / (this.maxPoint.x - this.minPoint.x));
		} else if (size.width < 0) {
			size.width = (int) (size.height * (this.maxPoint.x - this.minPoint.x) / (this.maxPoint.y - this.minPoint.y));
		}
		final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		// Leaves a 2-pixel margin on each side.
		size.width -= 4;
		size.height -= 4;
		// Picks the smaller axis scale so the whole drawing fits. The y scale is negated because
		// DXF y grows upward. With bounds 0 to 10 on a 100 by 100 image, scale is 9.6 and x 0 maps
		// to pixel 1.
		final double scale = Math.min(size.width / (this.maxPoint.x - this.minPoint.x),
				size.height / (this.maxPoint.y - this.minPoint.y));
		final AffineTransform tran = new AffineTransform(scale, 0, 0, -scale,
				-scale * (this.minPoint.x + this.maxPoint.x) / 2 + size.width / 2 + 1,
				+scale * (this.minPoint.y + this.maxPoint.y) / 2 + size.height / 2 + 1);
		Graphics g = image.getGraphics();
		g.setColor(colorModel.palette[0]);
		g.fillRect(0, 0, size.width + 4, size.height + 4);
		g.setClip(new Rectangle(0, 0, size.width + 4, size.height + 4));
		// setDrawable must have been given a non-null Drawable first.
		this.drawable.draw(g, tran, null, colorModel, defaultColor);
		return image;
	}

}
