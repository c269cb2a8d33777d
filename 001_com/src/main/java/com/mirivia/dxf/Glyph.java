package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Stores the paths needed to draw a shape glyph.
 *
 */

public final class Glyph {
	private RealPoint[][] paths;  // points of each path, untransformed
	private int maxPointCount = 0;
	double width;
	int advance = 0;  // number of line segments over all paths

	/**
	 * Draw the shape onto graphics, transforming each path with the given
	 * affine transform and filling it in the given color.
	 *
	 * @param g graphics context
	 */
	public final void draw(Graphics g, AffineTransform affineTransform,
			Color penColor) {
		// A glyph built from null or empty paths draws nothing.
		if (paths == null) return;
		// One buffer sized for the longest path serves every path; fill is given only the first
		// path.length entries.
		RealPoint[] scaledPoints = new RealPoint[maxPointCount];
		for (RealPoint[] path : paths) {
            for (int k = path.length; --k >= 0;) {
                Point2D.Double point = new Point2D.Double();
                affineTransform.transform(path[k].toPoint2D(), point);
                scaledPoints[k] = new RealPoint(point);
            }
            DxfPath.fill(g, path.length, scaledPoints, penColor);
        }
	}

	/**
	 * Find limits of plot space, e.g. for paper size. Extends the given
	 * bounds to include the transformed points of this glyph.
	 *
	 * @param minimum plot limits.
	 * @param maximum plot limits.
	 * @return int the number of paths, added once per path
	 */
	public final int computeBounds(RealPoint minimum, RealPoint maximum, AffineTransform affineTransform) {
		int vertexCount = 0;
		if (paths == null) return 0;
		for (RealPoint[] path : paths) {
			vertexCount += paths.length;
			for (RealPoint p : path) {
				Point2D.Double d = new Point2D.Double(p.x, p.y);
				affineTransform.transform(d, d);
				// Bounds only grow in place and are never reset here.
				if (d.x < minimum.x) minimum.x = d.x;
				if (d.y < minimum.y) minimum.y = d.y;
				if (d.x > maximum.x) maximum.x = d.x;
				if (d.y > maximum.y) maximum.y = d.y;
			}
		}
		return vertexCount;
	}

	/**
	 * Constructs a Glyph.
	 * 
	 * @param floatpaths  float[][][] array of the center lines of the path
	 * @param width  float width of the line
	 */
	public Glyph(float[][][] floatpaths, float width) {
		// Each point gives x at index 0 and y at index 1; any further components are ignored.
		int x = 0, y = 1;
		if (floatpaths != null && floatpaths.length > 0) {
			paths = new RealPoint[floatpaths.length][];
			for (int k = 0; k < floatpaths.length; k++) {
				paths[k] = new RealPoint[floatpaths[k].length];
				int i = 0;
				for (; i < floatpaths[k].length; i++)
					paths[k][i] = new RealPoint(floatpaths[k][i][x],
							floatpaths[k][i][y]);
				// Tracks the longest path so the buffer in draw fits every path.
				if (i > maxPointCount) maxPointCount = i;
				advance += i - 1;
			}
		}
		this.width = width;
	}
}
