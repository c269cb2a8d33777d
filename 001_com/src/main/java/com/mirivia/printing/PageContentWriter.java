/*
 * Lays out printed pages by queuing drawing operations in the operations list. Each operation
 * writes PDF content-stream operators through header(), and the operation classes with a draw
 * method also paint onto a Graphics2D. A cursor in bottom-up coordinates starts below the header
 * area set by layoutPage and moves down one line per row. When advanceCursor reports that the
 * cursor has passed the imageable bottom, writeItem calls layoutPage, which draws a new header and
 * footer and resets the cursor. init must run first, because it fills the font table that
 * createFontRef indexes.
 */
package com.mirivia.printing;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.printing.Xsection.SectionColor;
import com.mirivia.utils.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public abstract class PageContentWriter extends DocumentWriter {

	/**
	 * An entry's position plus one is the number TextOp writes as /F<n>, so the order set by init
	 * must not change.
	 */
	ArrayList<Font> fonts	 		= new ArrayList<>();
	/**
	 * Only its size is read here: the page number printed in a header or footer is that size plus
	 * one.
	 */
	ArrayList<Integer> pageIndices	= new ArrayList<>();

	// header/footer logos
	ImageData[]	logos = new ImageData[] {null, null};

	// images
	ArrayList<ImageData> images = new ArrayList<>();

	/**
	 * Order matters: a queued S strokes the path built by the LineOps queued before it.
	 */
	ArrayList<PrintContent> operations;

	/**
	 * Current pen position; y grows upward as in PDF, so each new line lowers it.
	 */
	private RealPoint 	cursor;
	private double 		savedY;

	/**
	 * When true, addLine and addRectFill move their shapes down by the given offset, addImage
	 * skips its offset, and layoutPage drops the 25-point lowering of the starting cursor.
	 */
	boolean inverted = false;

	/**
	 * Its 3-unit dash and gap match the PDF pattern [3] 0 d that DashOp writes.
	 */
	private static final Stroke dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float [] {3}, 0);
	private static final Stroke solidStroke = new BasicStroke(1);

	PageContentWriter(Arrange arr, String filename, Xprint xp) throws IOException {
		super(arr, filename, xp);
	}

	/**
	 * Decodes one Font per Arrange.Font and inserts bold, italic and bold-italic variants right
	 * after the normal face.
	 */
	final void init() throws IOException {
		for (Arrange.Font f : Arrange.Font.values()) {
			Font font = Font.decode(xprint.m_fonts[f.ordinal()]);
			fonts.add(font);
			if (f.equals(Arrange.Font.normal)) {
				fonts.add(new Font(font.getFamily(), Font.BOLD, font.getSize()));
				fonts.add(new Font(font.getFamily(), Font.ITALIC, font.getSize()));
				fonts.add(new Font(font.getFamily(), Font.BOLD | Font.ITALIC, font.getSize()));
			}
		}
		layoutPage(true, true);
	}

	/**
	 * Draws a line of length p2 downward when vert is true and rightward otherwise; when inverted,
	 * the start is first moved down by p3.
	 */
	final void addLine(SectionColor color, RealPoint p1, double p2, double p3, boolean vert) {
		operations.add(new LineOp(color, inverted ? p1.add(new RealPoint(0, -p3)) : p1, p2, vert));
	}
	final void addStroke() {
		operations.add(() -> "S\n");
	}

	final void setDash(boolean dash) {
		operations.add(new DashOp(dash));
	}

	/**
	 * A nonzero center shifts start in place by the measured width: 1 right-aligns and 2 centres
	 * within the imageable width.
	 */
	private void addText(FontRenderContext frc, RealPoint start, FontRef fr, String text, int center) {
		if (center != 0)
			alignX(start, center, xprint.pageFormat.getImageableWidth(), fr.font.getStringBounds(text, frc).getWidth());
		addText(start, fr, SectionColor.Default, text);
	}

	final void addText(RealPoint start, FontRef fr, SectionColor color, String text) {
		operations.add(new TextOp(start, fr, color, text));
	}

	final void addImage(RealPoint start, RealPoint dim, ImageData id, double offset) {
		operations.add(new ImageOp(inverted ? start : start.add(new RealPoint(0, offset)), dim, id));
	}

	/**
	 * When inverted, it changes the caller's rectangle itself.
	 */
	final void addRectFill(Rectangle2D.Double rect, double offset, float color) {
		if (inverted)
			rect.y -= offset;
		operations.add(new RectOp(rect, color));
	}

	/**
	 * Q pops a PDF graphics state such as the one GraphicsState pushes with q; in every case the
	 * cursor returns to the y stored by saveCursorY.
	 */
	final void endSection(boolean stateless) {
		if (stateless)
			operations.add(() -> "Q\n");
		cursor.y = savedY;
	}

	final void saveCursorY() {
		savedY = cursor.y;
	}

	/**
	 * Footer and header are drawn first because they set posX and posY, which decide where the
	 * cursor starts, at the page height minus startY. Example: with a height of 842, an imageable
	 * y of 36 and posX 20, startY is 45 and the cursor y is 797, or 772 when not inverted.
	 */
	void layoutPage(boolean first, boolean drawFrame) throws IOException {
		if (drawFrame) {
			drawHeaderFooter(false);
			drawHeaderFooter(true);
			double startY = Math.max(xprint.pageFormat.getImageableY(), posX + 25);
			double endY = Math.max(xprint.pageFormat.getImageableY(), posY + 25);
			Rectangle2D.Double rect = new Rectangle2D.Double(
					xprint.pageFormat.getImageableX(),
					startY,
					xprint.pageFormat.getImageableWidth(),
					xprint.pageFormat.getHeight() - endY - startY);
			cursor = new RealPoint(rect.x, rect.height + Math.max(xprint.pageFormat.getImageableY(), posY + 25));
			if (!inverted)
				cursor.y -= 25;
		}
	}

	/**
	 * Registers each logo slot's bitmap once and reuses the cached ImageData on later pages, then
	 * moves pt.y by its height in points so drawHeaderFooter can measure the band.
	 */
	private void drawImage(BufferedImage logo, RealPoint pt, int col, boolean top, int idx) throws IOException {
		if (logo != null) {
			if (logos[idx] == null) {
				addImage(logo);
				logos[idx] = images.get(images.size() - 1);
			}
			if (col != 0)
				alignX(pt, col == 1 ? 2 : 1, xprint.pageFormat.getImageableWidth(), logos[idx].width);
			int h = toPoints(logos[idx].height);
			addImage(new RealPoint(pt.x, pt.y + (top ? logos[idx].height - 25 : 0)),
					new RealPoint(((double)logos[idx].width), 90), logos[idx], -h);
			pt.y += (top ? 1 : -1) * h;
		}
	}

	/**
	 * Stores the band height, at least twice the font size, in posY for the header or posX for the
	 * footer; if every slot is None it returns early and leaves both unchanged.
	 */
	private void drawHeaderFooter(boolean top) throws IOException {
		// invertHF swaps which style set feeds the header and which feeds the footer.
		Xprint.Style[] styles = xprint.getStyles(top ^ xprint.invertHF);
		if (!Arrays.stream(styles).anyMatch(s -> {
			if (s != Xprint.Style.None)
				return true;
			else
				return false;
			}))
			return;

		setFont(Arrange.Font.normal);
		FontRef fr = createFontRef(EnumSet.noneOf(StyledText.Style.class));
		FontRenderContext frc = setFont(fr.font);
		double maxY = 2 * fr.font.getSize();
		RealPoint pt = new RealPoint(xprint.pageFormat.getImageableX(), top ? 25 : xprint.pageFormat.getHeight() - 25);
		for (int i = 0; i < 3; ++i) {
			RealPoint startPt = new RealPoint(pt);
			String text = null;
			switch (styles[i]) {
			case Date:
				text = Utils.formatShortDate(LocalDate.now());
				break;
			case Page:
				text = Integer.toString(pageIndices.size() + 1);
				break;
			case Title:
				text = arrange.prints[arrange.currentPrint].getTitle(arrange.repository);
				break;
			case File:
				if (name != null)
					text = name.substring(name.lastIndexOf(File.separator) + 1);
				break;
			case Logo:
				drawImage(arrange.getLogo(), startPt, i, top, 0);
				break;
			case Factory:
				drawImage(arrange.repository.image, startPt, i, top, 1);
				break;
			case Note:
				text = arrange.getNote();
				break;
			case None:
			default:
				break;
			}
			// Slot 0 is left-aligned, slot 1 centred (code 2) and slot 2 right-aligned (code 1); a
			// slot without text is measured by how far drawImage moved its point.
			if (text != null)
				addText(frc, startPt, fr, text, i == 1 ? 2 : i == 2 ? 1 : 0);
			else {
				double y = top ? startPt.y - pt.y : pt.y - startPt.y;
				if (y > maxY)
					maxY = y;
			}
		}
		if (top)
			posY = maxY;
		else
			posX = maxY;
	}

	/**
	 * Col 1 right-aligns with a 4-point margin and col 2 centres; with a width of 500 and text of
	 * 100, x grows by 396 or 198. Text wider than maxWidth is left in place.
	 */
	static void alignX(RealPoint pt, int col, double maxWidth, double textWidth) {
		if (maxWidth < textWidth) return;
		switch (col) {
		case 0:
			break;
		case 1:
			pt.x += maxWidth - 4 - textWidth;
			break;
		case 2:
			pt.x += (maxWidth - 4 - textWidth) / 2;
			break;
		default:
			break;
		}
	}
	/**
	 * Copies the cursor into start before moving it; a null start only runs the test. A true
	 * result means the cursor is below the imageable y and a new page is needed.
	 */
	final boolean advanceCursor(double dX, double dY, RealPoint start) {
		if (start != null) {
			start.x = cursor.x;
			start.y = cursor.y;

			cursor.x += dX;
			cursor.y -= dY;
		}
		if (cursor.y < xprint.pageFormat.getImageableY())
			return true;
		else
			return false;
	}

	/**
	 * With r 150, hgap 10 and col 2, x is the imageable x plus 320.
	 */
	final void setColumnX(double r, int col, int hgap) {
		cursor.x = xprint.pageFormat.getImageableX() + (col == 0 ? 0 : r * col + hgap * col);
	}

	private void resetX() {
		cursor.x = xprint.pageFormat.getImageableX();
	}

	/**
	 * The 1x1 image only supplies a FontRenderContext for measuring string widths.
	 */
	public static FontRenderContext setFont(Font font) {
		// 2D drawing context
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = bi.createGraphics();
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setFont(font);
		return g2d.getFontRenderContext();
	}

	/**
	 * The returned index is 1-based. For the normal face, bold adds 1 and italic adds 2, so bold
	 * italic picks the fourth entry; this needs normal and its variants to head the list.
	 */
	final FontRef createFontRef(EnumSet<StyledText.Style> sty) {
		FontRef fr = new FontRef();
		if (font.equals(Arrange.Font.normal))
			fr.idx = 1 + (sty.contains(StyledText.Style.boldStyle) ? 1 : 0) + (sty.contains(StyledText.Style.italicStyle) ? 2 : 0);
		else
			fr.idx = fonts.size() - 2 + font.ordinal();
		fr.font = fonts.get(fr.idx - 1);
		return fr;
	}

	@Override
	final void startPage() throws IOException {
		layoutPage(false, true);
	}

	/**
	 * Copies the style set, so later edits do not reach the caller's item; it returns null when
	 * there is no display string, and writeItem then writes nothing.
	 */
	static StyledText toStyledText(Object item) {
		if (item instanceof StyledText)
			return new StyledText(item.toString(), EnumSet.copyOf(((StyledText)item).styles));
		else {
			String s = Utils.toDisplayString(item);
			if (s != null)
				return new StyledText(s, EnumSet.noneOf(StyledText.Style.class));
			else
				return null;
		}
	}

	/**
	 * Each newline-separated piece goes on its own line, font size plus 4 points lower; "a\nb"
	 * writes "a" then "b", and a trailing newline adds an empty line.
	 */
	@Override
	final void writeItem(Object item, double hgap, int center) throws IOException {
		resetX();

		StyledText st = toStyledText(item);
		if (st == null)
			return;
		FontRef fr = createFontRef(st.styles);
		FontRenderContext frc = setFont(fr.font);
		RealPoint start = new RealPoint();
		int p1 = 0;
		for (;;) {
			int p2 = st.toString().indexOf('\n', p1);
			// The new page resets the cursor, so the line is placed again at the top of that page.
			if (advanceCursor(hgap, fr.font.getSize() + 4, start)) {
				layoutPage(false, true);
				advanceCursor(hgap, fr.font.getSize() + 4, start);
			}
			if (p2 < 0) {
				addText(frc, start, fr, st.toString().substring(p1), center);
				return;
			}
			else {
				addText(frc, start, fr, st.toString().substring(p1, p2), center);
				p1 = p2 + 1;
			}

			resetX();
		}
	}

	final class FontRef {
		int idx;
		Font font;
	}

	final class ImageData {
		byte[] data;
		byte[] alphaData;
		BufferedImage bitmap;
		int id;
		int width, height;
		int colorDepth;
	}

	/**
	 * Pushes a PDF state with projecting-square caps and a stroke that is white, or black at width
	 * 0.5; a non-default colour overrides it, each component scaled to 0-1.
	 */
	final class GraphicsState implements PrintContent {
	
		private boolean 		whiteStroke;
		private SectionColor 	color;
	
		GraphicsState(boolean white, SectionColor c) {
			whiteStroke = white;
			color = c;
		}
	
		@Override
		public final String header() {
			StringBuilder sb = new StringBuilder("q\n 2 J\n");
			if (whiteStroke)
				sb.append("1 G\n");
			else
				sb.append("0 G\n0.5 w\n");
			if (color != SectionColor.Default) {
				sb.append(String.format(Locale.US, "%.1f %.1f %.1f %s\n",
						color.getRed()/255.0f, color.getGreen()/255.0f, color.getBlue()/255.0f, "RG"));
			}
			return sb.toString();
		}
	}

	final class DashOp implements PrintContent {

		private boolean dash;

		DashOp(boolean dash) {
			this.dash = dash;
		}

		@Override
		public final String header() {
			if (dash)
				return "[3] 0 d\n";
			else
				return "";
		}

		@Override
		public final void draw(Graphics2D g2d, AffineTransform pageXform, double pageHeight) {
			g2d.setStroke(dash ? dashStroke : solidStroke);
		}
	}

	final class LineOp implements PrintContent {

		private RealPoint start;
		private RealPoint end;
		private SectionColor color;

		/**
		 * Copies the start point so later cursor moves leave it unchanged; start (10, 100) with
		 * vertical length 50 ends at (10, 50).
		 */
		LineOp(SectionColor color, RealPoint start, double len, boolean vert) {
			this.color = color;

			this.start = new RealPoint(start);
			this.end = new RealPoint(start);
			if (vert)
				this.end.y -= len;
			else
				this.end.x += len;
		}

		@Override
		public final String header() {
			return String.format(Locale.US, "%.2f %.2f m\n%.2f %.2f l\n", start.x, start.y, end.x, end.y);
		}

		@Override
		public final void draw(Graphics2D g2d, AffineTransform pageXform, double pageHeight) {
			if (color != SectionColor.Default)
				g2d.setColor(color.getColor());
			g2d.transform(pageXform);
			g2d.draw(new Line2D.Double(start.toPoint2D(), end.toPoint2D()));
		}
	}

	final class TextOp implements PrintContent {

		private RealPoint origin;
		private FontRef fontRef;
		private SectionColor color;
		private String text;

		TextOp(RealPoint origin, FontRef fontRef, SectionColor color, String text) {
			this.origin = new RealPoint(origin);
			this.fontRef = fontRef;
			this.color = color;
			this.text = text;
		}

		@Override
		public final String header() {
			StringBuilder sb = new StringBuilder(String.format(Locale.US, "BT\n1 0 0 1 %.2f %.2f Tm\n/F%d %d Tf\n",
					origin.x, origin.y - 4, fontRef.idx, fontRef.font.getSize()));
			if (color != SectionColor.Default) {
				sb.append(String.format(Locale.US, "%.1f %.1f %.1f %s\n",
						color.getRed()/255.0f, color.getGreen()/255.0f, color.getBlue()/255.0f, "rg"));
			}
			else
				sb.append("0.0 0.0 0.0 rg\n");

			sb.append(String.format(Locale.US, "(%s)Tj\nET\n", encode(text)));
			return sb.toString();
		}

		@Override
		public final void draw(Graphics2D g2d, AffineTransform pageXform, double pageHeight) {
			g2d.setFont(fontRef.font);
			if (color != SectionColor.Default)
				g2d.setColor(color.getColor());
			// Graphics2D y grows downward, so y is flipped against the page height.
			g2d.drawString(text, (float)origin.x, (float)(fontRef.font.getSize() + 4 + pageHeight - origin.y));
		}
	}

	final class ImageOp implements PrintContent {

		private RealPoint start;
		private RealPoint end;
		private ImageData image;

		ImageOp(RealPoint start, RealPoint bbox, ImageData img) {
			this.start = new RealPoint(start);
			this.end = new RealPoint(bbox);
			this.image = img;
		}

		@Override
		public final String header() {
			// Clips to the box, scales the unit square to the image size in points, draws XObject
			// /img<id>, and Q restores the state so the clip does not persist.
			return String.format(Locale.US, "q %.2f %.2f %.2f %.2f re W n\n%d 0 0 %d %.2f %.2f cm /img%d Do Q\n", start.x, start.y, end.x, end.y,
					toPoints(image.width), toPoints(image.height), start.x, start.y, image.id);
		}

		@Override
		public final void draw(Graphics2D g2d, AffineTransform pageXform, double pageHeight) {
			g2d.setClip((int)start.x, (int)(pageHeight - start.y), (int)end.x, (int)end.y);
			g2d.drawImage(image.bitmap, (int)start.x, (int)(pageHeight - start.y), PrintJob.toPoints(image.width), PrintJob.toPoints(image.height), null);
		}
	}

	final class RectOp implements PrintContent {

		private Rectangle2D.Double rect;
		private float color;

		RectOp(Rectangle2D.Double bb, float x) {
			// Insets by 1 point on each side and shortens by 1: (10, 20, 100, 30) becomes (11, 20,
			// 98, 29).
			this.rect = new Rectangle2D.Double(bb.x + 1, bb.y, bb.width - 2, bb.height - 1);
			color = x;
		}

		@Override
		public final String header() {
			// The color is a gray level from 0 to 1; outside that range, the Color built in draw
			// throws.
			return String.format(Locale.US, "%.1f g\n%.2f %.2f %.2f %.2f re f\n0.5 w\n%.2f %.2f %.2f %.2f re f\n",
					color, rect.x, rect.y, rect.width, rect.height, rect.x, rect.y, rect.width, rect.height);
		}

		@Override
		public final void draw(Graphics2D g2d, AffineTransform pageXform, double pageHeight) {
			g2d.transform(pageXform);
			g2d.setColor(new Color(color, color, color));
			g2d.fill(rect);
		}
	}
}
