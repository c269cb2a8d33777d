/*
 * Declares a lookup that loads a DXF font by name, possibly throwing DxfException.
 */
package com.mirivia.dxf;

public interface DxfFontLoader
{
    DxfFont loadFont(String name) throws DxfException;
}
