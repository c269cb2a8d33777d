package com.mirivia.dxf;

import java.awt.Color;

/**
 * The AutoCAD colour index (ACI) palette: 256 colours, entry 0 being the background.
 * Index 7 ("white") is drawn in the colour that contrasts with the background.
 */
public final class DxfColorModel {
	/** the colours by index; palette[0] is the background */
	public final Color[] palette = new Color[256];

	private static final int[] shades = { 255, 189, 129, 104, 79 };
	private static final int[] grays = { 51, 80, 105, 130, 190, 255 };

	/**
	 * Creates the palette on the given background.
	 *
	 * @param background background colour
	 */
	public DxfColorModel(Color background) {
		palette[0] = background;
		palette[1] = Color.red;
		palette[2] = Color.yellow;
		palette[3] = Color.green;
		palette[4] = Color.cyan;
		palette[5] = Color.blue;
		palette[6] = Color.magenta;
		float[] hsb = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null);
		palette[7] = hsb[2] > 0.5f ? Color.black : Color.white;
		palette[8] = new Color(128, 128, 128);
		palette[9] = new Color(192, 192, 192);
		for (int i = 10; i < 250; i++) {
			int hue = (i - 10) / 10, n = (i - 10) % 10;
			palette[i] = Color.getHSBColor(hue / 24f, (n & 1) == 0 ? 1f : 1f / 3, shades[n / 2] / 255f);
		}
		for (int i = 250; i < 256; i++)
			palette[i] = new Color(grays[i - 250], grays[i - 250], grays[i - 250]);
	}

	/**
	 * @return the palette on a white background
	 */
	public static DxfColorModel createDefault() {
		return new DxfColorModel(Color.white);
	}

	/**
	 * Colour of an index. The indexes left unresolved (0 by block, -1 or 256 by layer) are drawn as
	 * colour 7.
	 *
	 * @param aci colour index
	 * @return the colour
	 */
	public Color toColor(short aci) {
		return aci > 0 && aci < 256 ? palette[aci] : palette[7];
	}
}
