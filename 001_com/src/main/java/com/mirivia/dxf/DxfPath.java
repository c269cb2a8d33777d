package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * A polyline (open or closed) in design coordinates, drawn with the colour and line weight of its entity.
 */
public class DxfPath extends Drawable {
	final ArrayList<RealPoint> points;
	boolean closed = false;

	public DxfPath() {
		this(8);
	}

	public DxfPath(int capacity) {
		points = new ArrayList<>(Math.max(capacity, 1));
	}

	public final void add(double x, double y) {
		points.add(new RealPoint(x, y));
	}

	public final void add(RealPoint p) {
		points.add(new RealPoint(p));
	}

	public final void addPoint(double x, double y) {
		add(x, y);
	}

	/** Joins the last point to the first */
	public void close() {
		closed = true;
	}

	/**
	 * Fills the polygon of the first n points (already in device coordinates).
	 *
	 * @param g graphics
	 * @param n number of points
	 * @param points the points
	 * @param color fill colour
	 */
	public static void fill(Graphics g, int n, RealPoint[] points, Color color) {
		if (n <= 0)
			return;
		Path2D.Double shape = new Path2D.Double();
		shape.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < n; i++)
			shape.lineTo(points[i].x, points[i].y);
		shape.closePath();
		Graphics2D g2 = (Graphics2D) g;
		Color old = g2.getColor();
		g2.setColor(color);
		if (n < 3)
			g2.draw(shape);
		else
			g2.fill(shape);
		g2.setColor(old);
	}

	/** Stroke width in pixels for the line weight (1/100 mm at 96 dpi) */
	final float strokeWidth() {
		return lineWeight > 0 ? Math.max(1f, lineWeight * 96f / 2540f) : 1f;
	}

	final Point2D.Double[] transform(AffineTransform tx) {
		Point2D.Double[] pts = new Point2D.Double[points.size()];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = points.get(i).toPoint2D();
			if (tx != null)
				tx.transform(pts[i], pts[i]);
		}
		return pts;
	}

	@Override
	public void draw(Graphics g0, AffineTransform graphicsToDevice, DxfLAYER contextLayer,
			DxfColorModel contextColorModel, short blockColor) {
		if (points.isEmpty() || !isVisibleOn(contextLayer))
			return;
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(contextColorModel.toColor(resolveColor(blockColor, contextLayer)));
		g.setStroke(new BasicStroke(strokeWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Point2D.Double[] pts = transform(graphicsToDevice);
		Path2D.Double shape = new Path2D.Double();
		shape.moveTo(pts[0].x, pts[0].y);
		for (int i = 1; i < pts.length; i++)
			shape.lineTo(pts[i].x, pts[i].y);
		if (pts.length == 1)
			shape.lineTo(pts[0].x, pts[0].y);
		else if (closed)
			shape.closePath();
		g.draw(shape);
		g.dispose();
	}

	@Override
	public int computeBounds(RealPoint bottomLeft, RealPoint topRight, AffineTransform affineTransform,
			DxfLAYER contextLayer, boolean design) {
		if (design && !isVisibleOn(contextLayer))
			return 0;
		for (Point2D.Double p : transform(affineTransform)) {
			if (p.x < bottomLeft.x) bottomLeft.x = p.x;
			if (p.y < bottomLeft.y) bottomLeft.y = p.y;
			if (p.x > topRight.x) topRight.x = p.x;
			if (p.y > topRight.y) topRight.y = p.y;
		}
		return 1;
	}
}
