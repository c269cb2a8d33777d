/*
 * Holds one polyline vertex read from group codes: location from 10/20, widths from 40/41, bulge
 * from 42, type flags from 70 and up to four vertex indices from 71 to 74. accept does nothing
 * because the owning DxfPOLYLINE reads its vertices through these getters.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Corresponds to optional DXF entity VERTEX. 
 *
 */

public class DxfVERTEX extends DxfEntity implements DxfVertex {
	
    private RealPoint location = new RealPoint();
    /**
     * -1 marks a width the file did not give; DxfPOLYLINE.prepare replaces it with a default or a
     * neighbouring width.
     */
    double startWidth = -1, endWidth = -1;
    private double bulge;
	
	int type, vertexIndices[];
	

    @Override
    final public boolean setDouble(short code, double value) {
        switch (code) {
            // point definitions
            case 10: case 20:
                location.setComponent(code == 20, value);
                return true;
            // numerics
            case 40: startWidth = value; return true;
            case 41: endWidth = value; return true;
            case 42: bulge = value; return true;
            case 50: return true;  // curve fit tangent
        }
        return super.setDouble(code, value);
    }

    @Override
    final public boolean setInt(short code, int value) {
        switch (code) {
            case 70: type = value; return true;
            case 71: case 72: case 73: case 74:
                // The array is created on the first index group, so it stays null if none appears;
                // code 71 fills slot 0 and code 74 fills slot 3.
                if (vertexIndices == null) {
                    vertexIndices = new int[4];
                    for (int k = 0; k < 4; k++) vertexIndices[k] = 0;
                }
                vertexIndices[code - 71] = value;
                return true;
        }
        return super.setInt(code, value);
    }

    /**
	 * Vertices are contained in a POLYLINE and do not draw themselves.
	 */
	@Override
	public final void accept(DxfConverter client, DxfFile f, Object parm) {
	}

	@Override
	public final RealPoint getPoint() {
		return location;
	}

	@Override
	public final double getStartWidth() {
		return startWidth;
	}

	@Override
	public final double getEndWidth() {
		return endWidth;
	}

	@Override
	public final double getBulge() {
		return bulge;
	}
}
