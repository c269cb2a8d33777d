/*
 * Ends a POLYLINE vertex sequence: isEnd returns true and accept does nothing.
 */
package com.mirivia.dxf;

public class DxfSEQEND extends DxfEntity {
	@Override
	public final void accept(DxfConverter client, DxfFile f, Object parm) { }
	@Override
	public final boolean isEnd() { return true; }
}
