package com.mirivia.printing;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.util.Locale;

/**
 * A font of the PDF writer other than the default Helvetica family: serif fonts are written as the
 * standard Times fonts and monospaced ones as Courier, with a font descriptor measured on the Java font.
 * Fonts are not embedded.
 */
final class PdfFont {
	private static final String[][] families = {
		{ "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" },
		{ "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" } };

	private final Font font;
	private final String baseFont;
	private final boolean fixedPitch;

	private PdfFont(Font font, int family) {
		this.font = font;
		this.baseFont = families[family][font.getStyle() & 3];
		this.fixedPitch = family == 1;
	}

	/**
	 * The PDF font for a Java font.
	 *
	 * @param font the Java font
	 * @return the font, or null for the standard Helvetica family
	 */
	static PdfFont c(Font font) {
		String name = (font.getFamily() + " " + font.getName()).toLowerCase(Locale.ROOT);
		if (name.contains("mono") || name.contains("courier"))
			return new PdfFont(font, 1);
		if (name.contains("times") || name.contains("georgia") || (name.contains("serif") && !name.contains("sans")))
			return new PdfFont(font, 0);
		return null;
	}

	/**
	 * The font dictionary.
	 *
	 * @param descriptor object number of the font descriptor ({@link #bv()})
	 * @return the dictionary
	 */
	String v(int descriptor) {
		return String.format(Locale.US, "<</Type/Font/Subtype/Type1/BaseFont/%s/Encoding/WinAnsiEncoding/FontDescriptor %d 0 R>>",
				baseFont, descriptor);
	}

	/**
	 * The font descriptor, with the metrics of the Java font at 1000 units.
	 *
	 * @return the dictionary
	 */
	String bv() {
		Font f = font.deriveFont(1000f);
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		LineMetrics lm = f.getLineMetrics("Hxg", frc);
		int ascent = Math.round(lm.getAscent()), descent = -Math.round(lm.getDescent());
		int capHeight = (int) Math.round(-f.createGlyphVector(frc, "H").getVisualBounds().getY());
		int flags = 32 | (fixedPitch ? 1 : 2) | ((font.getStyle() & Font.ITALIC) != 0 ? 64 : 0);
		return String.format(Locale.US,
				"<</Type/FontDescriptor/FontName/%s/Flags %d/FontBBox[-200 %d 1200 %d]/ItalicAngle %d/Ascent %d/Descent %d/CapHeight %d/StemV %d>>",
				baseFont, flags, descent, ascent, (font.getStyle() & Font.ITALIC) != 0 ? -12 : 0, ascent, descent,
				capHeight, font.isBold() ? 140 : 80);
	}
}
