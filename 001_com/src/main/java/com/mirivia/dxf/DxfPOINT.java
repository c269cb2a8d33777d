/*
 * Point entity whose location comes from groups 10/20; the angle group 50 is accepted and ignored.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

public class DxfPOINT extends DxfEntity {
	RealPoint point = new RealPoint();

	@Override
	public final boolean setDouble(final short code, final double val) {
		switch (code) {
		case 10:
		case 20:
			point.setComponent(code == 20, val);
			return true;
		case 50:
			return true;
		}
		return super.setDouble(code, val);
	}

	@Override
	public final void accept(final DxfConverter visitor, final DxfFile file, final Object data) {
		visitor.visit(this, data);
	}
}
