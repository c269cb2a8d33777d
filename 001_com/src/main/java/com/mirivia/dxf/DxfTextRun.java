package com.mirivia.dxf;

import com.beldenex.mathEx.RealPoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Internal class representing a piece (or "run") of textual entity ingested when importing a .dxf file.
 */
final class DxfTextRun extends DxfEntity2 implements Cloneable {

	/**
	 * The glyphs defining the run contents.
	 */
	private Glyph[] glyphs = null;
	/**
	 * The decorations (over/underlined marks) present on the text run. Can be <i>null</i> if no decoration is present.
	 */
	private DxfPath[] decorations = null;
	private RealPoint minPoint;
	private RealPoint maxPoint;
	private int advance = 0;
	private boolean hasBounds;

	@SuppressWarnings("unused")
	private DxfTextRun() {
	}

	/**
	 * Creates a new DxfTextRun object representing the contents of a DXF TEXT entity by taking into
	 * account the text style associated to the entity.
	 * @param tr not used.
	 * @param entity the entity to decompose into runs.
	 * @param file the DXF file to query for text style resolving.
	 * @param fs the loader used for font file look-up.
	 * @throws DxfException
	 */
	public DxfTextRun(AffineTransform tr, DxfTEXT entity, DxfFile file, DxfFontLoader fs) throws DxfException {
		super(null);
		String s;
		String text = entity.text;
		if (text != null && text.length() > 0) {
			// Loop on characters in text to get the effective contents and compute possible flags.
			StringCharacterIterator iter = new StringCharacterIterator(text);
			char ch;
			StringBuilder runText = new StringBuilder();
			int[] flags = new int[text.length()];
			int n = 0;
			int nul = 0, novl = 0;
			for (ch = iter.first(); ch != CharacterIterator.DONE; ch = iter.next()) {
				if (ch == '%') { // Special text characters escape sequence.
					ch = iter.next();
					if (ch != '%') {
						runText.append('%');
						iter.previous();
						continue;
					}
					ch = iter.next();
					switch (ch) {
					case '%':
						runText.append('%');
						break;
					case 'c':
					case 'C':
						runText.append('\u00ed');
						break;
					case 'd':
					case 'D':
						runText.append('\u00f8');
						break;
					case 'p':
					case 'P':
						runText.append('\u00f1');
						break;
					case 'u':
					case 'U':
						flags[runText.length()] ^= 1; // Toggle bit.
						nul++;
						break;
					case 'o':
					case 'O':
						flags[runText.length()] ^= 2; // Toggle bit.
						novl++;
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						// Character given by its code, up to three digits.
						char nval = (char) (ch - '0');
						n = 3;
						ch = iter.next();
						while (ch >= '0' && ch <= '9' && --n > 0) {
							nval *= 10;
							nval += (ch - '0');
							ch = iter.next();
						}
						runText.append(nval);
						iter.previous();
						break;
					default:
						iter.previous();
					}
				} else if (ch == '^') {
					ch = iter.next();
					if (ch == ' ') {
						// Escaped circumflex character.
						runText.append('^');
					}
				} else {
					runText.append(ch);
				}
			}

			// Create the glyphs.
			DxfSTYLE style = file.getStyle(entity.styleName);
			DxfFont font = fs.loadFont(style.fontFile);
			s = TextUtil.encodeText(runText, file.getCodePage(), '?');
			iter = new StringCharacterIterator(s);
			glyphs = new Glyph[s.length()];
			n = 0;
			for (ch = iter.first(); ch != CharacterIterator.DONE; ch = iter.next()) {
				glyphs[n++] = font.getGlyph(ch);
			}
			if (n < glyphs.length) {
				Glyph[] g = new Glyph[n];
				System.arraycopy(glyphs, 0, g, 0, n);
				glyphs = g;
			}
			if (novl + nul > 0) {
				decorations = new DxfPath[(novl + 1) / 2 + (nul + 1) / 2];
				int count = 0;
				double x = 0;
				double startOverline = -Double.MAX_VALUE;
				double startUnderline = -Double.MAX_VALUE;
				for (int i = 0; i < glyphs.length; i++) {
					if ((flags[i] & 1) != 0) {
						if (startUnderline == -Double.MAX_VALUE)
							// Begin underlining.
							startUnderline = x;
						else {
							// Complete underlining.
							DxfPath p = new DxfPath(2);
							p.addPoint(startUnderline, -0.2);
							p.addPoint(x, -0.2);
							startUnderline = -Double.MAX_VALUE;
							decorations[count++] = p;
							p.setLineWeight(lineWeight);
							p.setLayer(layer);
						}
					}
					if ((flags[i] & 2) != 0) {
						if (startOverline == -Double.MAX_VALUE)
							// Begin overlining.
							startOverline = x;
						else {
							// Complete overlining.
							DxfPath p = new DxfPath(2);
							p.addPoint(startOverline, 1.1);
							p.addPoint(x, 1.1);
							startOverline = -Double.MAX_VALUE;
							decorations[count++] = p;
							p.setLineWeight(lineWeight);
							p.setLayer(layer);
						}
					}
					x += glyphs[i].width;
				}
				if (startUnderline != -Double.MAX_VALUE) {
					DxfPath p = new DxfPath(2);
					p.addPoint(startUnderline, -0.2);
					p.addPoint(x, -0.2);
					decorations[count++] = p;
					p.setLineWeight(lineWeight);
					p.setLayer(layer);
				}
				if (startOverline != -Double.MAX_VALUE) {
					DxfPath p = new DxfPath(2);
					p.addPoint(startOverline, 1.1);
					p.addPoint(x, 1.1);
					decorations[count++] = p;
					p.setLineWeight(lineWeight);
					p.setLayer(layer);
				}
				if (count < decorations.length) {
					if (count == 0)
						decorations = null;
					else {
						DxfPath[] d = new DxfPath[count];
						System.arraycopy(decorations, 0, d, 0, count);
						decorations = d;
					}
				}
			}

			// Compute the bounds and advance of the glyphs. The transform tr is not used.
			minPoint = new RealPoint(Double.MAX_VALUE, Double.MAX_VALUE);
			maxPoint = new RealPoint(-Double.MAX_VALUE, -Double.MAX_VALUE);
			AffineTransform ttm = new AffineTransform();
			for (int i = 0; i < glyphs.length; i++) {
				glyphs[i].computeBounds(minPoint, maxPoint, ttm);
				ttm.translate(glyphs[i].width, 0.0);
				advance += glyphs[i].advance;
			}
			hasBounds = maxPoint.x >= minPoint.x && maxPoint.y >= minPoint.y;
			if (hasBounds) {
				// Place the run on the alignment point (if set) or on the insertion point,
				// offset according to the alignment of the entity.
				RealPoint pivot = new RealPoint((minPoint.x + maxPoint.x) / 2.0, (minPoint.y + maxPoint.y) / 2.0); 
				RealPoint run = entity.position;
				RealPoint anchor = entity.alignmentPoint;
				double dx = 0;
				double dy = 0;
				if (anchor != null) {
					run = anchor;
					// Vertical offset.
					switch (entity.verticalAlignment) {
						case 1:
							dy = -minPoint.y;
							break;
						case 2:
							dy = -maxPoint.y / 2.0;
							break;
						case 3:
							dy = -maxPoint.y;
							break;
						default:
					}
					// Horizontal offset.
					switch (entity.horizontalAlignment) {
						case 0: // Back to the insertion point.
							run = entity.position;
							break;
						case 1:
							dx = -pivot.x;
							break;
						case 2:
						case 3:
						case 5:
							dx = -maxPoint.x;
							break;
						case 4: // Centered on both axes.
							dx = -pivot.x;
							dy = -pivot.y;
							break;
					}
				}
				AffineTransform st = new AffineTransform(entity.widthFactor * entity.height, 0.0, entity.obliqueAngle * entity.height, entity.height, 0.0, 0.0);
				st.rotate(entity.rotation);
				st.translate(dx, dy);
				short genFlags = entity.generationFlags;
				if (genFlags != 0) {
					st.preConcatenate(AffineTransform.getScaleInstance((genFlags & 2) != 0 ? -1 : 1, (genFlags & 4) != 0 ? -1 : 1));
				}
				st.preConcatenate(AffineTransform.getTranslateInstance(run.x, run.y));
				textTransform = st;
			}
		}
	}

	// @see com.mirivia.dxf.DxfEntity2#draw(java.awt.Graphics, java.awt.geom.AffineTransform, com.mirivia.dxf.DxfLAYER, com.mirivia.dxf.DxfColorModel, short)
	@Override
	public final void draw(Graphics g, AffineTransform bt, DxfLAYER layer, DxfColorModel colorModel, short inkColor) {
		if (!isVisibleOn(layer))
			return;
		
		if (glyphs != null && glyphs.length > 0) {
			Color color = colorModel.toColor(resolveColor(inkColor, layer));
			AffineTransform mtx = null;
			if (bt != null) {
				mtx = new AffineTransform(bt);
				mtx.concatenate(textTransform);
			} else
				mtx = new AffineTransform(textTransform);

			// Draw decorations first if any.
			if (decorations != null) for (int i = 0; i < decorations.length; i++)
				decorations[i].draw(g, mtx, layer, colorModel, inkColor);

			// Draw all glyphs but the last, advancing by each glyph width.
			int i;
			for (i = 0; i < glyphs.length - 1; i++ ) {
				glyphs[i].draw(g, mtx, color);
				mtx.translate(glyphs[i].width, 0.0);
			}
			// Draw the last glyph.
			glyphs[i].draw(g, mtx, color);
		}
	}

	// @see com.mirivia.dxf.DxfEntity2#computeBounds(RealPoint, RealPoint, AffineTransform, DxfLAYER, boolean)
	@Override
	public final int computeBounds(RealPoint p1, RealPoint p2, AffineTransform bt, DxfLAYER layer, boolean visOnly) {
		if (glyphs != null && hasBounds) {
			Point2D.Double pt = new Point2D.Double();
			AffineTransform mtx = null;
			if (bt == null)
				mtx = textTransform;
			else if (textTransform != null) {
				mtx = new AffineTransform(bt);
				mtx.concatenate(textTransform);
			} else
				mtx = new AffineTransform();
			RealPoint[] corners = new RealPoint[4];
			corners[0] = minPoint;
			corners[1] = new RealPoint(maxPoint.x, minPoint.y);
			corners[2] = new RealPoint(minPoint.x, maxPoint.y);
			corners[3] = maxPoint;
			for (int j = 0; j < 4; j++) {
				mtx.transform(corners[j].toPoint2D(), pt);
				if (pt.x < p1.x)
					p1.x = pt.x;
				if (pt.x > p2.x)
					p2.x = pt.x;
				if (pt.y < p1.y)
					p1.y = pt.y;
				if (pt.y > p2.y)
					p2.y = pt.y;
			}
		}
		return advance;
	}

	// @see com.mirivia.dxf.DxfEntity2#applyTransform(java.awt.geom.AffineTransform)
	@Override
	public final void applyTransform(AffineTransform tx) {
		if (textTransform != null) {
			textTransform.preConcatenate(tx);
		}
	}
	
	// @see com.mirivia.dxf.DxfEntity2#setLineWeight(short)
	@Override
	public final void setLineWeight(short lw) {
		super.setLineWeight(lw);
		if (decorations != null)
			for (int i = decorations.length -1; i >=0; i--)
				decorations[i].setLineWeight(lw);
	}
	
	// @see com.mirivia.dxf.DxfEntity2#setLayer(com.mirivia.dxf.DxfLAYER)
	@Override
	public final void setLayer(DxfLAYER layer) {
		super.setLayer(layer);
		if (decorations != null)
			for (int i = decorations.length -1; i >=0; i--)
				decorations[i].setLayer(layer);
	}
}
