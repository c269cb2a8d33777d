package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * A polyline whose segments have a width that varies from the start width to the end width of their
 * first vertex; drawn filled.
 */
public class DxfBulgePath extends DxfPath {
	private final ArrayList<double[]> widths = new ArrayList<>();

	public DxfBulgePath() {
		super();
	}

	/**
	 * Adds a vertex.
	 *
	 * @param p position
	 * @param sw width at the start of the segment beginning here
	 * @param ew width at its end
	 */
	public final void add(RealPoint p, double sw, double ew) {
		add(p.x, p.y, sw, ew);
	}

	public final void add(double x, double y, double sw, double ew) {
		add(x, y);
		widths.add(new double[] { sw, ew });
	}

	@Override
	public final void close() {
		super.close();
	}

	@Override
	public final void draw(Graphics g0, AffineTransform graphicsToDevice, DxfLAYER contextLayer,
			DxfColorModel contextColorModel, short blockColor) {
		if (points.size() < 2 || widths.size() != points.size()) {
			super.draw(g0, graphicsToDevice, contextLayer, contextColorModel, blockColor);
			return;
		}
		if (!isVisibleOn(contextLayer))
			return;
		double scale = graphicsToDevice == null ? 1.0 : Math.sqrt(Math.abs(graphicsToDevice.getDeterminant()));
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(contextColorModel.toColor(resolveColor(blockColor, contextLayer)));
		Point2D.Double[] pts = transform(graphicsToDevice);
		int n = closed ? pts.length : pts.length - 1;
		for (int i = 0; i < n; i++) {
			Point2D.Double a = pts[i], b = pts[(i + 1) % pts.length];
			double dx = b.x - a.x, dy = b.y - a.y, len = Math.hypot(dx, dy);
			if (len == 0)
				continue;
			double sw = Math.max(widths.get(i)[0] * scale, 1) / 2, ew = Math.max(widths.get(i)[1] * scale, 1) / 2;
			double nx = -dy / len, ny = dx / len;
			Path2D.Double seg = new Path2D.Double();
			seg.moveTo(a.x + nx * sw, a.y + ny * sw);
			seg.lineTo(b.x + nx * ew, b.y + ny * ew);
			seg.lineTo(b.x - nx * ew, b.y - ny * ew);
			seg.lineTo(a.x - nx * sw, a.y - ny * sw);
			seg.closePath();
			g.fill(seg);
		}
		g.dispose();
	}
}
