package com.mirivia.swingEx.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Mostra un valore booleano con una casella di spunta.
 */
final class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
	/**
	 * @param text testo accanto alla casella, o null
	 */
	CheckBoxRenderer(String text) {
		super(text);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setSelected(Boolean.TRUE.equals(value));
		return this;
	}
}
