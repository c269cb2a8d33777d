/*
 * Lightweight polyline built group by group. Each group 10 starts a new vertex, and the groups 20,
 * 40, 41 and 42 that follow fill in that latest vertex. hasWidth records whether any width was
 * positive.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.util.ArrayList;

public class DxfLWPOLYLINE extends DxfEntity {

	/**
	 * One vertex with start and end widths and a bulge; both widths start at the polyline's
	 * constant width.
	 */
	public static class LwVertex implements DxfVertex {
		private double x;
		private double y;
		private double startWidth;
		private double endWidth;
		private double bulge;

		LwVertex(final double width) {
			endWidth = width;
			startWidth = endWidth;
		}

		final void setX(final double val) {
			x = val;
		}

		final void setY(final double val) {
			y = val;
		}

		@Override
		public final RealPoint getPoint() {
			return new RealPoint(x, y);
		}

		@Override
		public final double getStartWidth() {
			return startWidth;
		}

		final void setStartWidth(final double val) {
			startWidth = val;
		}

		@Override
		public final double getEndWidth() {
			return endWidth;
		}

		final void setEndWidth(final double val) {
			endWidth = val;
		}

		@Override
		public final double getBulge() {
			return bulge;
		}

		final void setBulge(final double val) {
			bulge = val;
		}
	}

	int type;
	private double constWidth;

	ArrayList<LwVertex> vertices = new ArrayList<>();
	boolean hasWidth;

	@Override
	public final boolean setDouble(final short code, final double val) {
		LwVertex v;
		switch (code) {
		case 10:
			v = new LwVertex(constWidth);
			vertices.add(v);
			v.setX(val);
			return true;
		case 20:
			// Requires a preceding group 10; with no vertex yet, get(-1) throws
			// IndexOutOfBoundsException.
			vertices.get(vertices.size() - 1).setY(val);
			return true;
		case 40:
			vertices.get(vertices.size() - 1).setStartWidth(val);
			if (val > 0.0)
				hasWidth = true;
			return true;
		case 41:
			vertices.get(vertices.size() - 1).setEndWidth(val);
			if (val > 0.0)
				hasWidth = true;
			return true;
		case 42:
			vertices.get(vertices.size() - 1).setBulge(val);
			return true;
		case 43:
			// A constant width affects only vertices started after it.
			this.constWidth = val;
			if (val > 0.0)
				this.hasWidth = true;
			return true;
		default:
			break;
		}
		return super.setDouble(code, val);
	}

	@Override
	public final boolean setInt(final short code, final int val) {
		switch (code) {
		case 70:
			// The raw flags of group 70 are kept; the vertex count in group 90 is ignored because
			// each group 10 adds a vertex.
			this.type = val;
			return true;
		case 90:
			return true;
		default:
			break;
		}
		return super.setInt(code, val);
	}

	@Override
	public final void accept(final DxfConverter visitor, final DxfFile file, final Object data) {
		visitor.visit(this, data);
	}

}
