/*
 * Abstract source of glyphs, looked up by integer character code.
 */
package com.mirivia.dxf;

public abstract class DxfFont {

	public abstract Glyph getGlyph(int ch);
}
