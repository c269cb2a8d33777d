/*
 * Provides the base for table writers driven by an Xsection. start binds the section, sets the
 * default row height, writes the table header and, when withHeader is set, one header row per
 * colspan group. The add methods then write each data row across every colspan group. The public
 * entry points wrap IOException in RuntimeException so callers need not handle it.
 */
package com.mirivia.printing;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

/*
 * Classe per la compilazione di una tabella a partire dalla definizione di una sezione
 */
public abstract class RowWriter {
    Xsection section;
    int rowHeight;

	RowWriter() {}
	
	final void start(DocumentWriter writer, Xsection xsection) throws IOException {
		section = xsection;
		// Default row height of 2000 units, kept until a subclass changes it.
		rowHeight = 20*100;
	    writeHeader(writer);
	    if(!xsection.withHeader) {
	        return;
	    }
	    for(List<Integer> colspan: xsection.getColspans()) {
	        boolean flag = colspan.stream()
	            .anyMatch(iCol -> xsection.getColumn(iCol).m_header == 0);
	        writeHeaderRow(colspan, flag);
	    }
	}
    void writeFooter(DocumentWriter writer) {
		try {
			if(section.m_footer.length() > 0) {
				writer.setFont(Arrange.Font.normal);
				// The footer is written at x position 72 with alignment 0, in the normal font.
				writer.writeItem(section.m_footer, 72, 0);
			}
		} catch(IOException ex) {
        	throw new RuntimeException(ex);
		}
    }

	public final void addRow(Object... args) {
		addStyledRows(EnumSet.noneOf(StyledText.Style.class), args);
	}
	public final void addStyledRow(StyledText.Style style, Object... args) {
		addStyledRows(EnumSet.of(style), args);
	}
	public final void addStyledRows(EnumSet<StyledText.Style> style, Object... args) {
		try {
			// The same arguments are written once for each colspan group, so one call may produce
			// several physical rows.
			for(List<Integer> colspan: section.getColspans()) {
				writeRow(colspan, args, style);
			}
		} catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	abstract void writeRow(List<Integer> colspan, Object[] args, EnumSet<StyledText.Style> style) throws IOException;
	abstract void writeHeader(DocumentWriter writer) throws IOException;
	abstract void writeHeaderRow(List<Integer> colspan, boolean rowBreak) throws IOException;
	/*
	 * Finalizzazione
	 */
	void flush() throws IOException {
	}
}
