/*
 * Writes a section's rows as RTF table rows through an RtfWriter. writeHeader must be called first
 * because it stores the writer that every other method uses. Each row is written in two passes:
 * writeRowLayout emits the row and cell definitions (borders, boundaries, shading, vertical
 * alignment), then the caller writes the cell contents. The inherited rowHeight value carries the
 * alternating shading from one writeRow call to the next.
 */
package com.mirivia.printing;

import java.io.IOException;
import java.util.EnumSet;

public class TableRowWriter extends RowWriter
{
	/**
	 * Indexed by column alignment (0 left, 1 right, 2 and 3 centered); RtfWriter.writeItem uses
	 * the same table.
	 */
	static final String[] alignCodes = { "\\ql ", "\\qr ", "\\qc ", "\\qc " };
	private RtfWriter writer;

	/**
	 * Builds a single border of width 12 with spacing 18, optionally in small dashes. Its color
	 * index is the SectionColor ordinal, or 8 when color is null.
	 */
	private static String borderSpec(Xsection.SectionColor color, boolean dash)
	{
		StringBuilder s = new StringBuilder();
		s.append("\\brdrs\\brsp18\\brdrw12");
		if(dash) s.append("\\brdrdashsm");
		s.append("\\brdrcf").append(color==null ? 8 : color.ordinal()).append(' ');
		return s.toString();
	}

	@Override
	final void writeHeader(DocumentWriter aWriter) throws IOException
	{
		// The cast means this row writer only works with an RtfWriter.
		writer = (RtfWriter)aWriter;
	}

	@Override
	final void writeHeaderRow(java.util.List<Integer> columnss,boolean compositeRow) throws IOException
	{
		// Only composite rows write a header; for other rows this method writes nothing. Titles
		// appear only for columns whose m_header is 0, and null columns are skipped.
		if(!compositeRow) return;
	    writeRowLayout(null, columnss, EnumSet.noneOf(StyledText.Style.class));
		for(int pos = 0; pos < columnss.size(); pos++)
		{
			ColumnDef col = section.columnAt(columnss, pos);
			if(col != null)
				writer.write("\\intbl{\\qc "+(col.m_header == 0 ? writer.encode(col.formatTitle(writer.arrange.repository)) : "")+"\\cell }");
		}
		writer.write("\\intbl{\\row }\r\n");
	}

	/**
	 * A null rowData marks a header row. Most table types reset rowHeight to 0, which turns off
	 * the alternating shade set by writeRow. Fill always keeps it, and FillHeader keeps it only
	 * for header rows. Bordered types replace the cell top and bottom borders with \brdrtbl, and
	 * Grid types reuse the bottom spec for the inner left and right edges.
	 */
	private void writeRowLayout(Object[] rowData,java.util.List<Integer> columnss, java.util.EnumSet<StyledText.Style> styles) throws IOException
	{
		// Defines the constants used to format the table
		boolean compositeRow = rowData == null;
		String lineTop = null, lineBottom = null, vertical = null, horizontal = null;
		Xprint.TableType tp = writer.xprint.getTableType(section);
		Xsection.SectionColor color = section.borderColor;
		switch(tp)
		{
	     	case Bordered:
	     	case Grid:
	     	case Continue:
				lineTop = compositeRow ? borderSpec(color, false) : borderSpec(null, false);
				lineBottom = borderSpec(color, false);
		    	rowHeight = 0;
		     	break;
		    case DashBord:
		    case Dash:
		    case DashGrid:
		    	lineTop = compositeRow ? borderSpec(color, true) : borderSpec(null, false);
				lineBottom = borderSpec(color, true);
				rowHeight = 0;
		        break;
		    case Fill:
				lineTop = borderSpec(null, false);
				lineBottom = borderSpec(null, false);
		    	break;
		    case FillHeader:
		    	lineTop = borderSpec(null, false);
		    	lineBottom = borderSpec(color, false);
		    	if(!compositeRow)
		    		rowHeight = 0;
		    	break;
		    case UnBordered:
		    	lineTop = borderSpec(null, false);
				lineBottom = borderSpec(null, false);
		    	rowHeight = 0;
		    	break;
		}
		vertical = lineBottom;
		horizontal = lineTop;
		// The following lines establishes the code to print lines underneath all rows and bordering
		if (tp == Xprint.TableType.Bordered || tp == Xprint.TableType.DashBord)
		    vertical = "\\brdrtbl";
		else if (tp == Xprint.TableType.Grid || tp == Xprint.TableType.DashGrid)
		    horizontal = vertical;
		//
		// Sets columns structure
		DocumentWriter.Column2 c2 = writer.new Column2(section, columnss);
		boolean frow = true; // First cell of row
		ColumnDef col;
		// The loop runs one step past the last column. The first step opens the row at the current
		// offset, and each later step writes \cellx, the right edge of the cell before it. The
		// extra step, with col null, writes the last right edge.
		for(int i = 0; i <= columnss.size(); i++)
		{
			if(i < columnss.size())
			{
				col = section.columnAt(columnss, i);
				if(col == null)
					continue;
			}
			else
				col = null;
			long cx = Math.round(c2.offset);
			if(frow)
			{
				// Opens row definition
				writer.write("\\trowd ");
				if(compositeRow)
		   			writer.write("\\trhdr");
		   		else if(!section.split)
		   			writer.write("\\trkeep");
		   		// \trleft and \trpadd gaps determines the real horizontal position where the table will be placed.
		 		writer.write("\\trgaph70\\trleft"+Long.toString(cx));
		 		// Establishes row height when triming
		 		if(col.m_height > 0 && !compositeRow)
		 			writer.write("\\trrh-"+Long.toString((long)(1440*col.m_height/25.4f)));
		 		// Row border lines.
		 		writer.write("\\trbrdrt"+lineBottom+"\\trbrdrl"+lineTop+"\\trbrdrb"+lineBottom);
				writer.write("\\trbrdrr"+lineTop+"\\trbrdrh"+lineTop+"\\trbrdrv"+lineTop);
			}
			else
				writer.write("\\cellx"+Long.toString(cx));
		    if(col != null)
		    {
		    	java.util.EnumSet<StyledText.Style> cst;
		    	if(rowData != null && rowData.length > i)
		    		cst = StyledText.collectStyles(rowData[i]);
		    	else
		    		cst = java.util.EnumSet.noneOf(StyledText.Style.class);
		    	if(cst.isEmpty())
		    		cst = styles;
		    	// Continued cells get a full box in the section color. Otherwise the first cell,
		    	// and the column whose m_pos equals c2.index, use the outer border spec on that
		    	// side.
		    	if(cst.contains(StyledText.Style.continueStyle))
		    		writer.write("\\clbrdrt"+borderSpec(color, false)+"\\clbrdrl"+borderSpec(color, false)+"\\clbrdrb"+borderSpec(color, false)+"\\clbrdrr"+borderSpec(color, false));
		    	else
		    		writer.write("\\clbrdrt"+vertical+"\\clbrdrl"+(frow ? lineBottom : horizontal)+"\\clbrdrb"+vertical+"\\clbrdrr"+(col.m_pos == c2.index ? lineBottom : horizontal));
				frow = false;
				// rowHeight doubles as the shading amount. If it is 0, a cell style can still
				// request 500 (light) or 1500 (dark).
				int rh = rowHeight;
				if(rh==0)
				{
					if(cst.contains(StyledText.Style.lightShade))
							rh=500;
					else if(cst.contains(StyledText.Style.darkShade))
							rh=1500;
				}
				if(rh>0)
					writer.write("\\clcbpat8\\clshdng"+Integer.toString(rh));
				writer.write("\\clvertalc");
				switch(writer.xprint.getVerticalAlignment(section))
				{
					case Top:
						writer.write("\\clvertalt");
						break;
					case Center:
						writer.write("\\clvertalc");
						break;
					case Bottom:
						writer.write("\\clvertalb");
						break;
				}
				// Moves the offset past this column so the next \cellx falls on its right edge.
				c2.shift(col.m_width);
		    }
		}
	}

	@Override
	final void writeRow(java.util.List<Integer> columnss,Object[] rowData,EnumSet<StyledText.Style> style) throws IOException
	{
		// Generates row codes
		rowHeight = (rowHeight == 500) ? 1500 : 500; // Toggles shadow
		writeRowLayout(rowData, columnss, style);
		writer.setFont(Arrange.Font.normal);
		if(section.textColor!=Xsection.SectionColor.Default)
			writer.write("\\cf"+section.textColor.ordinal());
		// Sets columns structure
		DocumentWriter.Column2 c2 = writer.new Column2(section, columnss);
		// Cell content
		ColumnDef def;
		Object cellData;
		for(int i = 0; i < columnss.size(); i++)
		{
			int col = columnss.get(i);
			// A column with m_break 2, other than the first, continues the previous cell after a
			// \par instead of starting a new cell.
			if((def=section.getColumn(col)).m_break == 2 && i!=0)
				writer.write("\\par "); // If column is break mode
			else
			{
				if(i > 0)
					writer.write("\\cell }");
				// Cell codes
				writer.write(RtfWriter.styleCodes(style));
				writer.write("\\intbl{");
				writer.write(alignCodes[def.m_alignment]);
			}
			if((cellData = def.getCell(rowData, col, style)) != null)
			{
				// Passes the title through encode with &#b and &#p markers, so it is printed bold
				// and formatting is then reset before the value.
				if(def.m_header == 1)
					writer.write(writer.encode("&#b"+def.formatTitle(writer.arrange.repository)+"&#p "));
				writer.writeValue(cellData, false);
			}
			c2.shift(def.m_width);
		}
		writer.write("\\cell }");
		// Closes the last cell, ends the row and resets paragraph formatting so later text is
		// outside the table.
		writer.write("\\intbl{\\row }\\pard\\plain\r\n");
	}
}
