package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPage;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Table section settings. cells is indexed by array position, and each cell's m_pos gives its
 * display order.
 */
public class Xsection {
	enum SectionColor {
		/**
		 * Default carries no color. The color accessors must not be called on it, because unboxing
		 * null throws NullPointerException.
		 */
		Default(null),
		Black(0x000000),
		Blue(0x0000FF),
		Cyan(0x00FFFF),
		Green(0x00FF00),
		Magenta(0xFF00FF),
		Red(0xFF0000),
		Yellow(0xFFFF00),
		White(0xFFFFFF),
		/**
		 * Values are 0xRRGGBB, so 0x80 is 0x000080.
		 */
		DarkBlue(0x80),
		DarkCyan(0x8080),
		DarkGreen(0x8000),
		Purple(0x800080),
		DarkRed(0x800000),
		DarkYellow(0x808000),
		LigthGray(0xC0C0C0),
		DarkGray(0x808080);
		
		private final Integer color;

		private SectionColor(Integer color) {
			this.color = color;
		}

		@Override
		public String toString() {
			// The bundle key is the constant name, which is also what XML stores and valueOf reads
			// back. Renaming a constant breaks both.
			return Arrange.bundle.getString(name());
		}

		final Color getColor() {
			return new Color(color);
		}
		
		final int red() {
			// Example: 0x808000 gives red 128, green 128 and blue 0.
			return ((color >> 16) & 0xFF);
		}
		
		final int green() {
			return ((color >> 8) & 0xFF);
		}
		
		final int blue() {
			return (color & 0xFF);
		}

		final int getRed() {
			return red();
		}

		final int getGreen() {
			return green();
		}

		final int getBlue() {
			return blue();
		}
	}
	
	@Data(control = DataPanel.Ctrl.ComboBox, title = "Stile_Tabella", nullable = true)
	Xprint.TableType tableType = Xprint.TableType.Default;
	@Data(control = DataPanel.Ctrl.ComboBox, title = "GridColor", nullable = true)
	SectionColor borderColor = SectionColor.Default;
	@Data(control = DataPanel.Ctrl.ComboBox, title = "TextColor", nullable = true)
	SectionColor textColor = SectionColor.Default;
	@Data(control = DataPanel.Ctrl.ComboBox, title = "AlignV", nullable = true)
	Xprint.AlignType vAlign = Xprint.AlignType.Default;
	/**
	 * Default 5 must match the check in writeXml, which omits the attribute when the value equals
	 * this default.
	 */
	@Data(control = DataPanel.Ctrl.ComboBox, title = "Larghezza")
	int width = 5;
	@Data(control = DataPanel.Ctrl.ComboBoxEx, title = "Col_Tabella")
	int nCols = 1;
	@Data(control = DataPanel.Ctrl.TextField, title = "Space")
	int spCol = 36;
	@Data(control = DataPanel.Ctrl.TextArea, title = "Footer", minimum=6,maximum=14)
	String m_footer = new String();
	@Data(control = DataPanel.Ctrl.CheckBox, title = "Header", span=1)
	boolean withHeader = true;
	@Data(control = DataPanel.Ctrl.CheckBox, title = "NextPage", span=1)
	boolean nextPage;
	@Data(control = DataPanel.Ctrl.CheckBox, title = "Split", span=1)
	boolean split;
	@Data(control = DataPanel.Ctrl.CheckBox, title = "RepeatHdr", span=1)
	boolean repeatHeader;
	@Data(control = DataPanel.Ctrl.CheckBox, title = "Title", span=1)
	boolean hasTitle;
	
	/**
	 * The m_pos values must cover 0 to length-1 exactly once. rowGroups looks up every position,
	 * and a missing one gives index -1.
	 */
	private ColumnDef[] cells;
	String title;
	
	/**
	 * Shared by every section. getPropertyPanel points it at the caller.
	 */
	private static SectionSettingsPanel propertyPanel = null;

	final int cellCount() {
		return cells.length;
	}

	final int indexOfPos(int pos) {
		// Returns -1 when no cell has that position.
		return IntStream.range(0, cells.length).filter(k -> pos == cells[k].m_pos).findFirst().orElse(-1);
	}
	
	final ColumnDef cellAt(List<Integer> cells_in_row, int index) {
		ColumnDef cell;
		// A cell with m_break 2 reads as null unless it is the first cell of the row.
		return (cell = cells[cells_in_row.get(index)]).m_break == 2 && index > 0 ? null : cell;
	}

	final ColumnDef cellByIndex(int i) {
		return cells[i];
	}
	
	/**
	 * Example: positions 0, 1, 2, 3 with the cell at position 1 deleted become 0, 1, 2.
	 */
	final void delete(int i) {
		int m_pos = cells[i].m_pos;
		ColumnDef[] na = new ColumnDef[cells.length - 1];		// allocazione nuovo array
		System.arraycopy(cells, 0, na, 0, i);
		if (i < cells.length - 1)
			System.arraycopy(cells, i + 1, na, i, cells.length - i - 1);
		cells = na;									// assegnazione nuovo array
		for (ColumnDef ca : cells)
			if (ca.m_pos > m_pos)
				--ca.m_pos;
	}
	
	final void setCells(ColumnDef[] sca) {
		cells = new ColumnDef[sca.length];
		// Only the array is new. The ColumnDef objects are shared with sca.
		System.arraycopy(sca, 0, cells, 0, sca.length);
	}
	
	final ColumnDef addCell(String name, String s) {
		// The new cell is appended at the end of the array and marked fixed.
		ColumnDef ca = new ColumnDef(name, 0, cells.length, -1);
		ca.m_value = s;
		ca.fixed = true;
		ColumnDef[] na = new ColumnDef[cells.length + 1];
		System.arraycopy(cells, 0, na, 0, cells.length);
		cells = na;
		cells[cells.length - 1] = ca;
		return ca;
	}

	/**
	 * Walks cells in display order and skips those of width 0. A new group starts at each m_break
	 * 1. Example: group sizes 3, 1, 2 give max 3, so the last cell of the first group gets rowSpan
	 * 1 and that of the second gets 3. The last group is left as it is.
	 */
	final ArrayList<ArrayList<Integer>> rowGroups() {
		ArrayList<ArrayList<Integer>> group = new ArrayList<>();
		ArrayList<Integer> entry = new ArrayList<>();
		for (int i = 0 ; i < cells.length ; ++i) {				// i = posizione della cella
			int index = indexOfPos(i);							// index = indice nell'array delle celle
			ColumnDef cell = cells[index];
			if (cell.m_width != 0) {
				// A break on the first visible cell opens no empty group.
				if (cell.m_break == 1 && !entry.isEmpty()) {	// inizio di nuova riga logica?
					group.add(entry);
					entry = new ArrayList<>();
				}
				entry.add(index);
			}
		}
		if (!entry.isEmpty())
			group.add(entry);
		if (group.size() > 1) {
			int max = group.stream().mapToInt(g -> g.size()).max().getAsInt();	// max celle in linea
			for (int i = 0 ; i < group.size() - 1 ; ++i) {		// rowSpan per l'ultima cella delle righe che lo richiedono
				List<Integer> entry2 = group.get(i);
				cells[entry2.get(entry2.size() - 1)].rowSpan = max - entry2.size() + 1;
			}
		}
		return group;
	}
	
	public Xsection() {
	}
	
	static Xsection fromElement(Element element) {
		Xsection section = new Xsection();
		String attr;
		// A missing attribute reads as an empty string. The footer is stored under "fixed".
		section.title = element.getAttribute("title");
		section.m_footer = element.getAttribute("fixed");
		if ((attr = element.getAttribute("width")).length() > 0)
			section.width = Integer.parseInt(attr);
		if ((attr = element.getAttribute("tableType")).length() > 0)
			section.tableType = Xprint.TableType.valueOf(attr);
		if ((attr = element.getAttribute("borderColor")).length() > 0)
			section.borderColor = SectionColor.valueOf(attr);
		if ((attr = element.getAttribute("textColor")).length() > 0)
			section.textColor = SectionColor.valueOf(attr);
		if ((attr = element.getAttribute("vAlign")).length() > 0)
			section.vAlign = Xprint.AlignType.valueOf(attr);
		if ((attr = element.getAttribute("nCols")).length() > 0)
			section.nCols = Integer.parseInt(attr);
		if ((attr = element.getAttribute("space")).length() > 0)
			section.spCol = Integer.parseInt(attr);
		// Only "true" enables the header. writeXml writes it only when true, so a missing
		// attribute means false.
		section.withHeader = element.getAttribute("withHeader").equals("true");
		section.split = element.getAttribute("split").equals("true");
		section.repeatHeader = element.getAttribute("repeatHeader").equals("true");
		// True unless "false", the mirror of writeXml, which writes only false.
		section.hasTitle = !element.getAttribute("hasTitle").equals("false");
		section.nextPage = element.getAttribute("nextPage").equals("true");
		NodeList children = element.getChildNodes();
		// Every child node is cast to Element, so whitespace text between cells would throw
		// ClassCastException.
		section.cells = new ColumnDef[children.getLength()];
		for (int i = 0 ; i < children.getLength() ; ++i)
			section.cells[i] = ColumnDef.fromElement((Element) children.item(i), i);
		return section;
	}
	
	final void writeXml(Document document, Element parent) {
		Element element = (Element) parent.appendChild(document.createElement("Section"));
		element.setAttribute("title", title);
		if (m_footer.length() > 0)
			element.setAttribute("fixed", m_footer);
		// Attributes equal to the field defaults are omitted, and fromElement falls back to the
		// initializers.
		if (width != 5)
			element.setAttribute("width", Integer.toString(width));
		if (tableType != Xprint.TableType.Default)
			element.setAttribute("tableType", tableType.name());
		if (borderColor != SectionColor.Default)
			element.setAttribute("borderColor", borderColor.name());
		if (textColor != SectionColor.Default)
			element.setAttribute("textColor", textColor.name());
		if (vAlign != Xprint.AlignType.Default)
			element.setAttribute("vAlign", vAlign.name());
		// Written only above 1, so a value of 0 or less reloads as 1.
		if (nCols > 1)
			element.setAttribute("nCols", Integer.toString(nCols));
		if (spCol != 36)
			element.setAttribute("space", Integer.toString(spCol));
		if (withHeader)
			element.setAttribute("withHeader", "true");
		if (split)
			element.setAttribute("split", "true");
		if (nextPage)
			element.setAttribute("nextPage", "true");
		if (repeatHeader)
			element.setAttribute("repeatHeader", "true");
		if (!hasTitle)
			element.setAttribute("hasTitle", "false");
		for (int i = 0 ; i < cells.length ; ++i)
			cells[i].writeXml(document, element, i);
	}
	
	/**
	 * Copies the cells field by field. rowSpan and other unlisted fields keep the new object's
	 * defaults.
	 */
	final Xsection copy() {
		Xsection section = new Xsection();
		section.title = title;
		section.m_footer = m_footer;
		section.width = width;
		section.tableType = tableType;
		section.borderColor = borderColor;
		section.textColor = textColor;
		section.vAlign = vAlign;
		section.nCols = nCols;
		section.spCol = spCol;
		section.withHeader = withHeader;
		section.split = split;
		section.nextPage = nextPage;
		section.repeatHeader = repeatHeader;
		section.hasTitle = hasTitle;
		section.cells = new ColumnDef[cells.length];
		for (int i = 0 ; i < cells.length ; ++i) {
			ColumnDef target = new ColumnDef();
			ColumnDef source = cells[i];
			target.kind = source.kind;
			target.m_alignment = source.m_alignment;
			target.m_width = source.m_width;
			target.m_height = source.m_height;
			target.m_pos = source.m_pos;
			target.m_break  = source.m_break;
			target.m_header = source.m_header;
			target.m_value = source.m_value;
			target.fixed = source.fixed;
			target.title = source.title;
			section.cells[i] = target;
		}
		return section;
	}
	
	/** Title localized with the bundle of the configuration */
	final String resolveTitle(PrintConfig config) {
		// With a null config, the title is localized with a null bundle.
		return Utils.localize(title, config != null ? config.bundle : null);
	}

	/** Same as {@link #getPropertyPanel()} */
	final SectionSettingsPanel getEditor() {
		return getPropertyPanel();
	}

	/** Same as {@link #setCells(ColumnDef[])} */
	final void addColumns(ColumnDef[] columns) {
		setCells(columns);
	}

	/** Same as {@link #cellAt(List, int)} */
	final ColumnDef getColumnAt(List<Integer> cells_in_row, int index) {
		return cellAt(cells_in_row, index);
	}

	/** Same as {@link #cellAt(List, int)} */
	final ColumnDef columnAt(List<Integer> cells_in_row, int index) {
		return cellAt(cells_in_row, index);
	}

	/** Same as {@link #rowGroups()} */
	final ArrayList<ArrayList<Integer>> getColspans() {
		return rowGroups();
	}

	/** Same as {@link #cellByIndex(int)} */
	final ColumnDef getColumn(int i) {
		return cellByIndex(i);
	}

	/** Same as {@link #cellCount()} */
	final int getColumnCount() {
		return cellCount();
	}

	/** Same as {@link #indexOfPos(int)} */
	final int getColumnKey(int pos) {
		return indexOfPos(pos);
	}

	/** Same as {@link #addCell(String, String)} */
	final ColumnDef addColumn(String name, String s) {
		return addCell(name, s);
	}

	final String localizedTitle() {
		return Utils.localize(title, Arrange.bundle);
	}
	
	final SectionSettingsPanel getPropertyPanel() {
		if (propertyPanel == null)
			propertyPanel = new SectionSettingsPanel();
		propertyPanel.section = this;
		return propertyPanel;
	}
}
