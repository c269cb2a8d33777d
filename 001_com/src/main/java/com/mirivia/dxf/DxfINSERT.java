/*
 * Entity that places a named block at a point with x/y scale, rotation and an optional grid of
 * rows and columns. The set methods store the DXF group values, passing unknown codes to
 * DxfEntity. A nonzero group 66 makes the insert collect the ATTRIB entities that follow.
 */
package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

public class DxfINSERT extends DxfEntity implements DxfEntityCollector {
	private final RealPoint insertPoint = new RealPoint();
	private String blockName;
	/**
	 * Scale 1 and a 1 by 1 grid give a single, unscaled placement when the file omits these
	 * groups.
	 */
	private double scaleX = 1.0;
	private double scaleY = 1.0;
	private double rotation = 0.0;
	private int rows = 1;
	private int columns = 1;
	private double columnSpacing = 0.0;
	private double rowSpacing = 0.0;
	private boolean attribsFollow = false;
	private DxfEntitySet attribs;

	public DxfINSERT() {
		super();
	}

	@Override
	public final boolean setDouble(final short code, final double val) {
		switch (code) {
		case 41:
			scaleX = val;
			return true;
		case 42:
			scaleY = val;
			return true;
		case 44:
			columnSpacing = val;
			return true;
		case 45:
			rowSpacing = val;
			return true;
		case 50:
			// Stored in radians; for example, 90 degrees becomes about 1.5708.
			rotation = Math.toRadians(val);
			return true;
		case 10:
		case 20:
			// Group 20 sets the second component of the point and group 10 the first.
			insertPoint.setComponent(code == 20, val);
			return true;
		}
		return super.setDouble(code, val);
	}

	@Override
	public final boolean setInt(final short code, final int val) {
		switch (code) {
		case 66:
			// Each nonzero value starts a new, empty attribute set; a zero value keeps any set
			// made earlier.
			attribsFollow = (val != 0);
			if (attribsFollow) {
				attribs = new DxfEntitySet();
			}
			break;
		case 71:
			rows = val;
			break;
		case 72:
			columns = val;
			break;
		default:
			return super.setInt(code, val);
		}
		return true;
	}

	@Override
	public final boolean setString(final short code, final String val) {
		switch (code) {
		case 2:
			blockName = val;
			break;
		default:
			return super.setString(code, val);
		}
		return true;
	}

	@Override
	public final void accept(final DxfConverter converter, final DxfFile file, final Object data) {
		converter.visit(this, file, data);
	}

	public final RealPoint getInsertPoint() {
		return insertPoint;
	}

	public final String getBlockName() {
		return blockName;
	}

	public final double getScaleX() {
		return scaleX;
	}

	public final double getScaleY() {
		return scaleY;
	}

	public final double getRotation() {
		return rotation;
	}

	public final int getRows() {
		return rows;
	}

	public final int getColumns() {
		return columns;
	}

	public final double getColumnSpacing() {
		return columnSpacing;
	}

	public final double getRowSpacing() {
		return rowSpacing;
	}

	public final boolean hasAttribs() {
		return attribsFollow;
	}

	@Override
	public final boolean add(DxfEntity e) throws DxfException {
		if (attribsFollow && e instanceof DxfATTRIB) {
			attribs.add(e);
			return true;
		}
		return false;
	}

	@Override
	public final DxfEntityCollector getEntityCollector() {
		return attribsFollow ? this : null;
	}

	public final DxfEntitySet getAttribs() {
		return attribs;
	}
}
