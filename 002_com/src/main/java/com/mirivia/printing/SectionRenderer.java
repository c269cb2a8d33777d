/*
 * Base class for laying out a section's cells row by row. render stores the section, sets the row
 * limit to 2000 and lets the subclass begin the page. Then, only when the section has a header, it
 * emits one header row per row group, each flagged by whether the group holds any cell with
 * m_header 0. addRow renders every row group for one data row. render must come first, because
 * addRow and renderFooter read section.
 */
package com.mirivia.printing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class SectionRenderer {
	Xsection section;
	int rowLimit;
	
	SectionRenderer() {}
		
	final void render(ReportWriter x, Xsection section) throws IOException {
		this.section = section;
		rowLimit = 2000;
		renderPageStart(x);
		if (!section.withHeader)
			return;
		for (ArrayList<Integer> values : section.rowGroups()) {		// iterazione righe
			// The flag is true if at least one cell in the group has m_header equal to 0.
			boolean hasNonHeaderCell = values.stream().anyMatch(i -> section.cellByIndex(i).m_header == 0);
			renderHeaderRow(values, hasNonHeaderCell);
		}
	}
	
	abstract void renderPageStart(ReportWriter x) throws IOException;
	
	void renderFooter(ReportWriter x) {
		try {
			if (section.m_footer.length() > 0) {
				String s = section.m_footer;
				// TODO gestire LF
				x.setFont(Arrange.Font.normal);
				x.writeItem(s, 72.0, 0);
			}
		} catch (IOException e) {
			// Rethrown unchecked so that renderFooter needs no throws clause.
			throw new RuntimeException(e);
		}
	}

	abstract void renderHeaderRow(List<Integer> cell_indices, boolean hasNonHeaderCell) throws IOException;

	public final void addRow(Object... values) {
		// One set is passed to every group's renderRow for this row, so style state can carry
		// across groups.
		EnumSet<StyledText.Style> fonts = EnumSet.noneOf(StyledText.Style.class);
		try {
			for (ArrayList<Integer> cell_indices : section.rowGroups())
				renderRow(cell_indices, values, fonts);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	void finish() throws IOException {
	}

	abstract void renderRow(List<Integer> cell_indices, Object[] values, EnumSet<StyledText.Style> fonts) throws IOException;
}
