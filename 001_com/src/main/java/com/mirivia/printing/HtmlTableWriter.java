/*
 * Renders a section's rows as an HTML table through the HtmlWriter passed to writeHeader.
 * writeHeader must run first, since the later row calls use the writer it stores; flush closes the
 * table.
 */
package com.mirivia.printing;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

public class HtmlTableWriter extends RowWriter {
	private static final String[] alignments = { "left", "right", "center", "center" };
	private HtmlWriter htmlWriter;

	@Override
	final void writeHeader(DocumentWriter writer) throws IOException {
		htmlWriter = (HtmlWriter) writer;
		// The width is 20 percent per unit of section.width, so a width of 5 gives width=100%.
		writer.write("<div align=\"center\"><TABLE cellSpacing=1 cellPadding=1 width="
				+ Integer.toString(20 * section.width) + "% border=1>" + '\n');
	}

	@Override
	final void writeHeaderRow(List<Integer> list, boolean first) throws IOException {
		// Column titles are written once, for the first header row only.
		if ( !first ) 
			return;

		htmlWriter.write("<TR>\n");
		
		for ( int i : list ) 
			htmlWriter.write("<TD align=\"center\"><B>" + htmlWriter.encode(section.getColumn(i).formatTitle(htmlWriter.arrange.repository)) + "</B></TD>" + '\n');
		
		htmlWriter.write("</TR>\n");
	}

	@Override
	final void writeRow(List<Integer> list, Object[] values, EnumSet<StyledText.Style> styles) throws IOException {
		htmlWriter.setFont(Arrange.Font.normal);
		htmlWriter.write("<TR>\n");
		
		for ( int i : list ) {
			Object value;
			// A cell whose getCell returns null emits no TD, so that row has fewer cells.
			if ( (value = section.getColumn(i).getCell(values, i, styles)) != null ) {
				// m_alignment 0 maps to left, 1 to right, and 2 and 3 to center.
				htmlWriter.write("<TD align=\"" + alignments[ section.getColumn(i).m_alignment ] + "\">");
				htmlWriter.write(HtmlWriter.styleTags(styles, false));
				htmlWriter.writeValue(value, false);
				htmlWriter.write(HtmlWriter.styleTags(styles, true));
				htmlWriter.write("</TD>" + '\n');
			}
		}
		
		htmlWriter.write("</TR>\n");
	}

	@Override
	final void flush() throws IOException {
		htmlWriter.write("</TABLE></div>\n");
	}
}
