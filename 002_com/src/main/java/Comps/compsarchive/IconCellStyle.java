/*
 * Renders a table cell as its icon alone, with text cleared and a left empty border of indent
 * pixels; the renderer passed in must be a DefaultTableCellRenderer for the cast to succeed.
 */
package Comps.compsarchive;

import com.mirivia.swingEx.table.RenderableValue;

import javax.swing.Icon;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public final class IconCellStyle implements RenderableValue {
	private Icon icon;
	private int indent;
	
	@Override
	public final void render(TableCellRenderer renderer) {
		DefaultTableCellRenderer tcr = (DefaultTableCellRenderer) renderer;
		tcr.setIcon(icon);
		tcr.setText(null);
		Border margin = new EmptyBorder(0, indent, 0, 0);
		tcr.setBorder(margin);
	}


	@Override
	public final Comparable getSortKey() {
		return null;
	}
	
}
