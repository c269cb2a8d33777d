/*
 * Loads a binary vector font: four signature bytes, one float that is read and ignored, 256
 * advance widths, then contour outlines for each listed character until the code 256 terminator.
 * getGlyph builds each Glyph from these arrays on first request and caches it.
 */
package com.mirivia.dxf;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DxfFontFromStream extends DxfFont {
	private static final byte[] signature = { 'D', 'V', 'F', 'T' };
	/**
	 * All three arrays are indexed by character code 0 to 255; codes with no outline entry keep a
	 * null outline.
	 */
	private Glyph[] glyphCache = new Glyph[256];
	private float[] advances = new float[256];
	private float[][][][] outlines = new float[256][][][];

	/**
	 * Big-endian unsigned 16-bit value; bytes 0x01, 0x02 give 258. A -1 from read makes the OR
	 * negative and raises EOFException.
	 */
	private static int readUShort(final InputStream is) throws IOException {
		int b1 = is.read();
		int b2 = is.read();
		if ((b1 | b2) < 0)
			throw new EOFException();
		return (b1 << 8) | b2;
	}

	private static float readFloat(final InputStream is) throws IOException {
		int i1 = readUShort(is);
		int i2 = readUShort(is);
		if ((i1 | i2) < 0)
			throw new EOFException();
		// The first short is the high half of the IEEE 754 bit pattern and the second the low
		// half.
		return Float.intBitsToFloat(i1 << 16 | i2);
	}

	public DxfFontFromStream(final InputStream is) throws IOException {
		byte[] sig = new byte[4];
		is.read(sig);
		for (int i = 0; i < 4; i++) {
			if (sig[i] != signature[i])
				throw new IOException("No font file");
		}
		// header value that is read but not used
		readFloat(is);
		for (int i = 0; i < 256; i++)
			advances[i] = readFloat(is);
		// a character code of 256 ends the outline list
		int ch;
		while ((ch = readUShort(is)) != 256) {
			// Codes from 257 upward are rejected, since only 0 to 255 have slots.
			if (ch >= outlines.length)
				throw new IOException("No font file");
			int ncntrs = readUShort(is);
			outlines[ch] = new float[ncntrs][][];
			for (int c = 0; c < ncntrs; c++) {
				int npoints = readUShort(is);
				outlines[ch][c] = new float[npoints][];
				for (int p = 0; p < npoints; p++) {
					float x = readFloat(is);
					float y = readFloat(is);
					outlines[ch][c][p] = new float[] { x, y };
				}
			}
		}

	}

	@Override
	public final Glyph getGlyph(int ch) {
		// Codes outside 0 to 255 fall back to the glyph for '?'.
		if (ch < 0 || ch >= 256)
			ch = '?';
		if (glyphCache[ch] == null)
			glyphCache[ch] = new Glyph(outlines[ch], advances[ch]);
		return glyphCache[ch];
	}

}
