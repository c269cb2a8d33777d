/*
 * Lays out and draws table rows through a PageContentWriter. The writer arrives in writeHeader, so
 * that call must come before any row. Each row becomes a list of cells, each cell holding wrapped
 * lines and images, and the row height is the tallest cell. That height is reserved with
 * advanceCursor, then drawRow paints fills, contents and borders after the section's table type.
 * Header rows are remembered so they can be written again at the top of a new page.
 */
package com.mirivia.printing;

import com.beldenex.mathEx.RealPoint;
import com.mirivia.utils.Utils;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Writes the rows of a section as a table on the pages of a {@link PageContentWriter} (PDF and direct
 * print): cell texts and images, borders and shading after the table type of the section.
 */
public class TableRenderer extends RowWriter {
	/**
	 * Inner cell margin in points, applied on every side of a cell.
	 */
	private static final double PAD = 2;

	private PageContentWriter writer;
	private final ArrayList<List<Integer>> headerRows = new ArrayList<>();
	/**
	 * Set while header rows are being repeated, so that writing them cannot start another
	 * repetition.
	 */
	private boolean inHeader = false;
	/**
	 * Flips on every data row so that Fill tables alternate two shades; header rows leave it
	 * unchanged.
	 */
	private boolean shade = false;

	/** Content of a cell: lines of text and images, top to bottom */
	private final class Cell {
		final ArrayList<Object> items = new ArrayList<>();
		ColumnDef column;
		EnumSet<StyledText.Style> style;
		PageContentWriter.FontRef font;
		double x, width, height;
	}

	@Override
	final void writeHeader(DocumentWriter aWriter) throws IOException {
		writer = (PageContentWriter) aWriter;
	}

	@Override
	final void writeHeaderRow(List<Integer> colspan, boolean rowBreak) throws IOException {
		// Only header rows with a row break are written and recorded for repetition.
		if (!rowBreak)
			return;
		headerRows.add(colspan);
		writeTableRow(colspan, null, EnumSet.noneOf(StyledText.Style.class));
	}

	@Override
	final void writeRow(List<Integer> colspan, Object[] args, EnumSet<StyledText.Style> style) throws IOException {
		shade = !shade;
		writeTableRow(colspan, args, style);
	}

	@Override
	final void flush() throws IOException {
		// Leaves a gap of 2 * PAD, that is 4 points, below the table.
		writer.advanceCursor(0, 2 * PAD, new RealPoint());
	}

	/** Plain text of a value, without the inline style marks (&amp;#b etc.) */
	private static String plainText(Object value) {
		String s = value instanceof StyledText ? value.toString() : Utils.toDisplayString(value);
		// Removes the marks &#b, &#i, &#u and &#p, each with an optional space after it.
		return s == null ? null : s.replaceAll("&#[biup] ?", "");
	}

	/** Breaks a text into lines that fit the width */
	private static void addLines(Cell cell, String text, FontRenderContext frc) {
		// The limit -1 keeps trailing empty paragraphs, so a text ending in "\n" gets a final
		// empty line.
		for (String para : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				String next = line.length() == 0 ? word : line + " " + word;
				// A word wraps only when the line already holds text, so a single word wider than
				// the cell stays on its own line and overflows it.
				if (line.length() > 0 && cell.font.font.getStringBounds(next, frc).getWidth() > cell.width - 2 * PAD) {
					cell.items.add(line.toString());
					line = new StringBuilder(word);
				} else
					line = new StringBuilder(next);
			}
			cell.items.add(line.toString());
		}
	}

	private void addValue(Cell cell, Object value, FontRenderContext frc) {
		if (value instanceof Object[]) {
			for (Object v : (Object[]) value)
				addValue(cell, v, frc);
		} else if (value instanceof BufferedImage) {
			cell.items.add(value);
		} else {
			String s = plainText(value);
			if (s != null)
				addLines(cell, s, frc);
		}
	}

	private double lineHeight(Cell cell) {
		// Line height is the font size plus 4 points, e.g. 14 for a 10-point font.
		return cell.font.font.getSize() + 4;
	}

	private double itemHeight(Cell cell, Object item) {
		// Image height in points comes from its pixel height.
		if (item instanceof BufferedImage)
			return DocumentWriter.toPoints(((BufferedImage) item).getHeight());
		return lineHeight(cell);
	}

	/** Lays out and draws one row of cells (a header row when args is null) */
	private void writeTableRow(List<Integer> colspan, Object[] args, EnumSet<StyledText.Style> style) throws IOException {
		boolean header = args == null;
		writer.setFont(header ? Arrange.Font.table : Arrange.Font.normal);
		DocumentWriter.Column2 c2 = writer.new Column2(section, colspan);
		// Centres the table. With section.width 4 the table takes 80% of c2.span, and the left
		// margin is 10% of it.
		double x = writer.xprint.pageFormat.getImageableX() + c2.span * (1 - section.width * 20 / 100.) / 2;
		ArrayList<Cell> cells = new ArrayList<>();
		Cell cell = null;
		double minHeight = 0;
		for (int i = 0; i < colspan.size(); i++) {
			int index = colspan.get(i);
			ColumnDef column = section.getColumn(index);
			Object value;
			if (header)
				value = column.m_header == 0 ? column.formatTitle(writer.arrange.repository) : "";
			else {
				value = column.getCell(args, index, style);
				if (value != null && column.m_header == 1)
					value = new Object[] { column.formatTitle(writer.arrange.repository), value };
			}
			// A new cell starts unless getColumnAt returns null, in which case the value is added
			// to the previous cell.
			if (cell == null || section.getColumnAt(colspan, i) != null) {
				cell = new Cell();
				cell.column = column;
				cell.x = x;
				cell.width = column.m_width * c2.width;
				x += cell.width;
				EnumSet<StyledText.Style> cst = header ? style : StyledText.collectStyles(value);
				// Styles found in the value's marks override the row style; a value with no marks
				// keeps the row style.
				cell.style = cst.isEmpty() ? style : cst;
				cell.font = writer.createFontRef(cell.style);
				cells.add(cell);
				// m_height is in millimetres and is converted to points: 10 mm gives about 28.35
				// pt.
				if (column.m_height > 0 && !header)
					minHeight = Math.max(minHeight, column.m_height * 72 / 25.4);
			}
			if (value != null)
				addValue(cell, value, PageContentWriter.setFont(cell.font.font));
		}
		double height = minHeight;
		for (Cell c : cells) {
			c.height = 2 * PAD;
			for (Object item : c.items)
				c.height += itemHeight(c, item);
			height = Math.max(height, c.height);
		}
		RealPoint top = new RealPoint();
		// When advanceCursor returns true, the page is laid out again, repeated headers are
		// written, and the cursor is advanced again for this row.
		if (writer.advanceCursor(0, height, top)) {
			writer.layoutPage(false, true);
			if (section.repeatHeader && !header && !inHeader) {
				inHeader = true;
				for (List<Integer> h : headerRows)
					writeTableRow(h, null, EnumSet.noneOf(StyledText.Style.class));
				inHeader = false;
				// The repeated header rows leave the table font set, so the normal font is
				// restored for the data row.
				writer.setFont(Arrange.Font.normal);
			}
			writer.advanceCursor(0, height, top);
		}
		drawRow(cells, top.y, height, header);
	}

	/** Fill, contents and borders of a row whose top is at y (page coordinates, y upwards) */
	private void drawRow(ArrayList<Cell> cells, double y, double height, boolean header) throws IOException {
		Xprint.TableType type = writer.xprint.resolveTableType(section);
		double left = cells.get(0).x, right = cells.get(cells.size() - 1).x + cells.get(cells.size() - 1).width;
		for (Cell c : cells) {
			// Explicit shade styles come first. Fill tables shade headers at 0.7 and alternate
			// data rows between 0.9 and 0.8, and FillHeader shades only headers, at 0.8. A value
			// of 1 means no fill.
			float gray = c.style.contains(StyledText.Style.darkShade) ? 0.7f
					: c.style.contains(StyledText.Style.lightShade) ? 0.9f
					: type == Xprint.TableType.Fill ? (header ? 0.7f : shade ? 0.9f : 0.8f)
					: type == Xprint.TableType.FillHeader && header ? 0.8f : 1f;
			if (gray < 1f)
				writer.addRectFill(new Rectangle2D.Double(c.x, y - height, c.width, height), 0, gray);
		}
		for (Cell c : cells) {
			// content is the height of the items without padding. Under the default alignment,
			// height 30 and content 14 give cy = y - 8.
			double content = c.height - 2 * PAD, cy;
			switch (writer.xprint.resolveAlignType(section)) {
			case Top:
				cy = y - PAD;
				break;
			case Bottom:
				cy = y - height + PAD + content;
				break;
			default:
				cy = y - (height - content) / 2;
				break;
			}
			FontRenderContext frc = PageContentWriter.setFont(c.font.font);
			for (Object item : c.items) {
				double h = itemHeight(c, item), w;
				if (item instanceof BufferedImage) {
					// the image is registered on the page that shows it
					writer.addImage((BufferedImage) item);
					// The image just added is the last entry in writer.images, and its drawn width
					// is limited to the cell width.
					PageContentWriter.ImageData img = writer.images.get(writer.images.size() - 1);
					w = Math.min(DocumentWriter.toPoints(img.width), c.width);
					writer.addImage(new RealPoint(alignedX(c, w), cy), new RealPoint(w, h), img, -h);
				} else {
					String text = (String) item;
					w = c.font.font.getStringBounds(text, frc).getWidth();
					// the text origin lies 4 points above the baseline; direct printing draws it one size lower
					double baseline = cy - c.font.font.getSize();
					writer.addText(new RealPoint(alignedX(c, w), baseline + 4 + (writer.inverted ? c.font.font.getSize() : 0)),
							c.font, section.textColor, text);
				}
				// Each item is placed below the previous one.
				cy -= h;
			}
		}
		boolean dash;
		switch (type) {
		case Dash:
		case DashBord:
		case DashGrid:
			dash = true;
			break;
		case Continue:
		case Bordered:
		case Grid:
		case FillHeader:
			dash = false;
			break;
		// Other table types draw no lines.
		default:
			return;
		}
		// FillHeader underlines only header rows; the other types underline every row.
		boolean under = type != Xprint.TableType.FillHeader || header;
		boolean frame = type == Xprint.TableType.Bordered || type == Xprint.TableType.DashBord
				|| type == Xprint.TableType.Grid || type == Xprint.TableType.DashGrid;
		boolean grid = type == Xprint.TableType.Grid || type == Xprint.TableType.DashGrid;
		writer.saveCursorY();
		writer.operations.add(writer.new GraphicsState(false, section.borderColor));
		writer.setDash(dash);
		// A top line is drawn on header rows and on framed types.
		if (header || frame)
			writer.addLine(section.borderColor, new RealPoint(left, y), right - left, 0, false);
		if (under)
			writer.addLine(section.borderColor, new RealPoint(left, y - height), right - left, 0, false);
		if (frame) {
			writer.addLine(section.borderColor, new RealPoint(left, y), height, 0, true);
			writer.addLine(section.borderColor, new RealPoint(right, y), height, 0, true);
		}
		if (grid)
			for (int i = 1; i < cells.size(); i++)
				writer.addLine(section.borderColor, new RealPoint(cells.get(i).x, y), height, 0, true);
		writer.addStroke();
		writer.setDash(false);
		writer.endSection(true);
	}

	private static double alignedX(Cell c, double w) {
		switch (c.column.m_alignment) {
		case 1:
			return c.x + c.width - PAD - w;
		case 2:
		// Alignment 3 is drawn centred, like 2.
		case 3:
			return c.x + (c.width - w) / 2;
		default:
			return c.x + PAD;
		}
	}
}
