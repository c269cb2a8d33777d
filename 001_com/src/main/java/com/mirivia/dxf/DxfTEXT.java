package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

/**
 * Corresponds to the DXF entity TEXT.
 *
 * Holds the insertion point, text height, rotation, width factor, oblique
 * angle, style name, generation flags and the horizontal and vertical
 * alignment. A second alignment point is kept when the file supplies one.
 *
 */

public class DxfTEXT extends DxfEntity {

	RealPoint position = new RealPoint();  // reference point in local coord's
	double height;  // height of the nominal caps above the baseline (after scale)
	String text;
	double rotation;  // in radians
	double widthFactor = 1.0;  // stretch horizontally (before scale)
	double obliqueAngle;  // in radians
	String styleName;
	short generationFlags;  // text generation flags
	short horizontalAlignment;
	short verticalAlignment;
	/**
	 * Stays null unless group 11 or 21 is read.
	 */
	RealPoint alignmentPoint;  // second alignment point, if present

    @Override
    public final boolean setDouble(short code, double value) {
		
		switch (code) {

		// point definitions
		case 10:
		case 20:
		    position.setComponent(code == 20, value); return true;
	
		// second alignment point
		case 11:
		case 21:
			// Created on first use, so a null value means the file gave no second alignment point.
			if (alignmentPoint == null) alignmentPoint = new RealPoint();
			alignmentPoint.setComponent(code == 21, value); return true;
		
	    // Z of the second alignment point, ignored
	    case 31: return true;

		// numerics
		case 40: height = value; return true;
		case 41: widthFactor = value; return true;
		// The file gives angles in degrees; 90 is stored as about 1.5708.
		case 50: rotation = Math.toRadians(value); return true;
		case 51: obliqueAngle = Math.toRadians(value); return true;
		}

		return super.setDouble(code, value);
	}

	@Override
	public boolean setInt(short code, int value) {
		
		switch (code) {
		case 71: generationFlags = (short) value;  return true;
		case 72: horizontalAlignment = (short) value;  return true;
		case 73: verticalAlignment = (short) value;  return true;
		}
		
		return super.setInt(code, value);
	}

    @Override
    public boolean setString(short code, String value) {
		
		switch (code) {
		case 1: text = value; return true;
		case 7: styleName = value; return true;
		}
		
		return super.setString(code, value);
	
	}

    /**
     * Passes this DXF entity to a translation member function in its client,
     * using the Visitor Pattern.
     *
     * @param client Client-specific agent that processes this entity.
     */
    @Override
    public void accept(DxfConverter client, DxfFile f, Object parm) {
        // Uses the visit overload that also takes the file.
        client .visit(this, f, parm);
    }

}
