package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * A vertex of a polyline (POLYLINE/VERTEX or LWPOLYLINE): position, widths and bulge.
 */
public interface DxfVertex {
	RealPoint getPoint();

	double getStartWidth();

	double getEndWidth();

	double getBulge();
}
