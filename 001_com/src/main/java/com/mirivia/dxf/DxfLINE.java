/*
 * Line entity whose two end points come from groups 10/20 and 11/21; group 31 is accepted and
 * ignored.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

public class DxfLINE extends DxfEntity {
	RealPoint points[] = new RealPoint[2];

	public DxfLINE() {
		points[0] = new RealPoint();
		points[1] = new RealPoint();
	}

	@Override
	public final boolean setDouble(final short code, final double val) {
		switch (code) {
		case 10:
		case 11:
		case 20:
		case 21:
			// code % 10 selects the point (10 and 20 give 0, 11 and 21 give 1), and codes 20 and
			// up set y.
			points[code % 10].setComponent(code >= 20, val);
			return true;
		case 31:
			return true;
		}
		return super.setDouble(code, val);
	}

	@Override
	public final void accept(final DxfConverter visitor, final DxfFile file, final Object data) {
		visitor.visit(this, data);
	}
}
