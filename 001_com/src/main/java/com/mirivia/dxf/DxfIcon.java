/*
 * Square Swing icon that shows a DXF drawing. loadFile turns the file into shapes with
 * DxfPathConverter and renders them into an image of the icon's size, on a background colour or
 * the default palette.
 */
package com.mirivia.dxf;

import com.mirivia.swingEx.d.SizedIcon;

import java.awt.Color;
import java.awt.Dimension;

public class DxfIcon extends SizedIcon {
	private DxfImage image;

	public DxfIcon(Color bkgr, int size) {
		this(bkgr, null, size);
	}

	private DxfIcon(Color bkgr, DxfFile file, int size) {
		super(size, size);
		image = bkgr == null ? new DxfImage() : new DxfImage(bkgr);
	}

	public DxfIcon(DxfFile file, int size) {
		this(null, file, size);
		loadFile(file);
	}

	/**
	 * Can be called again to replace the shown drawing with another file.
	 */
	public final void loadFile(final DxfFile file) {
		DxfPathConverter conv = new DxfPathConverter();
		conv.visit(file);
		this.image.setDrawable(conv.shapes);
		setImage(this.image.render(new Dimension(getIconWidth(), getIconHeight())));
	}

}
