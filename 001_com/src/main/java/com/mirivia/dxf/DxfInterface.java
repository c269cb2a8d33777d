/*
 * Setters that store a DXF group value by its group code.
 */
package com.mirivia.dxf;

public interface DxfInterface {
	boolean setString(short code, String val);

	boolean setDouble(short code, double val);

	boolean setInt(short code, int val);

	boolean setShort(short code, short val);
}
