package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.util.ArrayList;

/**
 * Corresponds to optional DXF entity POLYLINE. When present, POLYLINE is followed by
 * VERTEX entities representing the polyline vertices.
 *
 */

public class DxfPOLYLINE extends DxfEntity implements DxfEntityCollector {

    /**
     * Filled only through add, and only when verticesFollow is true.
     */
    DxfEntitySet vertices = new DxfEntitySet();
	
	int mVertexCount;
	int nVertexCount;
	int mSmoothDensity;
	int nSmoothDensity;
	int type;

	private boolean variableWidth = false;
	/**
	 * Group 66; when 0, getEntityCollector returns null and no VERTEX entities are collected.
	 */
	private boolean verticesFollow = true;
	/**
	 * Guards prepare so the width filling runs once, before the first visit or width query.
	 */
	private boolean prepared = false;
    private double defaultStartWidth;
    private double defaultEndWidth;
    private RealPoint elevation = new RealPoint();

    @Override
    public final boolean setDouble(short code, double value) {
        switch (code) {
            case 10: case 20: elevation.setComponent(code == 20, value); return true;
            case 40: defaultStartWidth = value; return true;
            case 41: defaultEndWidth = value; return true;
        }
        return super.setDouble(code, value);
    }

    @Override
    public final boolean setInt(short code, int value) {
        switch (code) {
            case  66: verticesFollow = value != 0; return true;
            case  70: type = value; return true;
            case  71: mVertexCount = value; return true;
            case  72: nVertexCount = value; return true;
            case  73: mSmoothDensity = value; return true;
            case  74: nSmoothDensity = value; return true;
            // Handled, but the value is not kept.
            case  75: return true;  // curve type
        }
        return super.setInt(code, value);
    }

    final boolean isVariableWidth() {
		if (! prepared) prepare();
		return variableWidth;
	}

	@Override
	public final boolean add(DxfEntity entity) throws DxfException {
		if (entity instanceof DxfVERTEX) {
			vertices.add(entity);
		}
		else if (entity.isEnd() && entity instanceof DxfSEQEND) {
			// Returning false ends collection at SEQEND; any entity other than VERTEX or SEQEND is
			// an error.
			return false;  // done
		}
		else throw new DxfException("err!VertexAfterPolyline");
		return true;
	}

	@Override
	public final DxfEntityCollector getEntityCollector() {
		return verticesFollow ? this : null;
	}

	@Override
	public final void accept(DxfConverter client, DxfFile f, Object parm) {
		if (! prepared) prepare();
		 client .visit(this, parm);
	}

	/**
	 * Do necessary preprocessing before the vertices can be used to
	 * draw the polyline; runs only once.
	 */
	private void prepare() {
		if (prepared) return;

		// Set before the empty check, so an empty polyline is not examined again.
		prepared = true;
		
		// if start width is unspecified for the first vertex, use default
		if (vertices.entities.isEmpty()) return;
		DxfVERTEX v1 = (DxfVERTEX) vertices.getEntity(0);
    	if (v1.getStartWidth() < 0) v1.startWidth = defaultStartWidth;
    	// if no end width specification in the first vertex, use default
    	if (v1.getEndWidth() < 0) v1.endWidth = defaultEndWidth;
    	// for remaining vertices check if width is variable and fill in
    	// unspecified widths as necessary
		double w = 0;
		ArrayList vl = vertices.entities;
		// With bit 0x01 of the type set, the previous end width for the first vertex is the last
		// vertex's end width; otherwise 0.
		double finalEndWidth = (type & 0x01) != 0 ?
				((DxfVERTEX) vertices.getEntity(vl.size() - 1)).getEndWidth() : 0;
		// A missing start width (-1) takes the previous vertex's end width, and a missing end
		// width takes its own start width. Example: (2,-1) then (-1,-1) becomes (2,2) then (2,2).
		for (int k = 0; k < vl.size(); k++) {
			DxfVERTEX v = (DxfVERTEX) vl.get(k);
			w = v.getStartWidth();
			if (w > 0) variableWidth = true;
			else if (w < 0) v.startWidth = finalEndWidth;
			w = v.getEndWidth();
			if (w > 0) variableWidth = true;
			else if (w < 0) v.endWidth = v.getStartWidth();
			w = v.getEndWidth();
			if (w > 0) variableWidth = true;
			finalEndWidth = w;
		}
	}
}
