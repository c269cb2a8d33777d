/*
 * Paints a cell like a column header: the table header's colours and font, the look and feel's
 * header cell border, and the value's text.
 */
package com.mirivia.swingEx.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Intestazione di colonna con l'aspetto dell'header della tabella; l'icona
 * indica la colonna di ordinamento.
 */
final class HeaderRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// With no table or no header, the colours and font set on an earlier call stay in place.
		final JTableHeader header = table == null ? null : table.getTableHeader();
		if (header != null) {
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		// A null value is shown as an empty string.
		setText(value == null ? "" : value.toString());
		return this;
	}
}
