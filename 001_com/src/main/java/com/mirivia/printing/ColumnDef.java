package com.mirivia.printing;

import com.mirivia.swingEx.dialogs.Data;
import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.utils.Utils;

import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Definition of a column (cell) of a section: title, relative width, alignment, header mode
 * and position; a column added by the user carries a fixed value.
 */
public final class ColumnDef {
	private static final String[] alignNames = { "Left", "Right", "Center" };
	private static ColumnDialog dialog = null;

	String title;
	@Data(control = DataPanel.Ctrl.ComboBox, title = "Larghezza")
	int m_width = 1;
	@Data(control = DataPanel.Ctrl.ComboBox, title = "Intestazione")
	int m_header;
	@Data(control = DataPanel.Ctrl.ComboBox, title = "Allineamento")
	int m_alignment;
	@Data(control = DataPanel.Ctrl.TextField, title = "Valore")
	String m_value = "";
	/** row height in mm, 0 = automatic */
	int m_height;
	/** position in the row */
	int m_pos;
	/** 0 = none, 1 = starts a new logical row, 2 = continues the previous cell */
	int m_break;
	int kind;
	int rowSpan = 1;
	/** the column has a fixed value and can be removed */
	boolean fixed;

	public ColumnDef() {
	}

	/**
	 * @param title title (a bundle key or a text)
	 * @param alignment 0 left, 1 right, 2 center
	 * @param pos position in the row
	 * @param width relative width; negative for the default
	 */
	public ColumnDef(String title, int alignment, int pos, int width) {
		this.title = title;
		m_alignment = alignment;
		m_pos = pos;
		if (width >= 0)
			m_width = width;
	}

	/** The title, localized with the bundle of the configuration */
	final String formatTitle(PrintConfig config) {
		return Utils.localize(title, config != null ? config.bundle : null);
	}

	/**
	 * The value of this column in a row.
	 *
	 * @param row the row values, by column index
	 * @param col the index of this column
	 * @param style the style of the row
	 * @return the fixed value, or the value of the row
	 */
	final Object getCell(Object[] row, int col, EnumSet<StyledText.Style> style) {
		if (fixed)
			return m_value;
		return row != null && col >= 0 && col < row.length ? row[col] : null;
	}

	/** The editor of the column */
	final ColumnDialog getDialog() {
		if (dialog == null)
			dialog = new ColumnDialog();
		dialog.arrange = this;
		return dialog;
	}

	static ColumnDef fromElement(Element element, int index) {
		ColumnDef col = new ColumnDef();
		String attr;
		col.title = element.getAttribute("title");
		col.m_pos = (attr = element.getAttribute("pos")).length() > 0 ? Integer.parseInt(attr) : index;
		if ((attr = element.getAttribute("align")).length() > 0)
			for (int i = 0; i < alignNames.length; i++)
				if (alignNames[i].equalsIgnoreCase(attr))
					col.m_alignment = i;
		if ((attr = element.getAttribute("width")).length() > 0)
			col.m_width = Integer.parseInt(attr);
		if ((attr = element.getAttribute("height")).length() > 0)
			col.m_height = Integer.parseInt(attr);
		if ((attr = element.getAttribute("break")).length() > 0)
			col.m_break = Integer.parseInt(attr);
		if ((attr = element.getAttribute("header")).length() > 0)
			col.m_header = Integer.parseInt(attr);
		if ((attr = element.getAttribute("kind")).length() > 0)
			col.kind = Integer.parseInt(attr);
		if (element.hasAttribute("value")) {
			col.m_value = element.getAttribute("value");
			col.fixed = true;
		}
		return col;
	}

	final void writeXml(Document document, Element parent, int index) {
		Element element = (Element) parent.appendChild(document.createElement("Column"));
		element.setAttribute("title", title);
		element.setAttribute("align", alignNames[m_alignment < alignNames.length ? m_alignment : 0]);
		if (m_pos != index)
			element.setAttribute("pos", Integer.toString(m_pos));
		if (m_width != 1)
			element.setAttribute("width", Integer.toString(m_width));
		if (m_height != 0)
			element.setAttribute("height", Integer.toString(m_height));
		if (m_break != 0)
			element.setAttribute("break", Integer.toString(m_break));
		if (m_header != 0)
			element.setAttribute("header", Integer.toString(m_header));
		if (kind != 0)
			element.setAttribute("kind", Integer.toString(kind));
		if (fixed)
			element.setAttribute("value", m_value);
	}
}
