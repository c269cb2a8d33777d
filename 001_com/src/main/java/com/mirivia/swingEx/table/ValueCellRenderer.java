/*
 * Renders TableModelSb cells by value type: a RenderableValue configures this renderer itself, an
 * Image becomes an icon sized to the row height, and any other value is shown as text, with font
 * style and color taken from a SortableValue wrapper when there is one.
 * getTableCellRendererComponent stores the selection state before the superclass calls setValue,
 * which reads it.
 */
package com.mirivia.swingEx.table;

import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**********************************************************************
 * Values rendering
 */
final class ValueCellRenderer extends DefaultTableCellRenderer
{
	private TableModelSb model;
	
	ValueCellRenderer (final TableModelSb model)
	{
		this.model = model;
	}
	
	private int row, column;
	private boolean selected;
	
	@Override
	public final Component getTableCellRendererComponent
	(final JTable t, final Object v, final boolean selected, final boolean focused, final int row, final int column)
	{
		this.row = row;
		this.selected = selected;
		// Maps the view column to the model column, so reordering headers leaves this value
		// unchanged.
		this.column = model.table.getColumnModel ().getColumn (column).getModelIndex ();
		
		return super.getTableCellRendererComponent (t, v, selected, focused, row, column);
	}
	
	@Override
	public final void setValue (final Object v)
	{
		Object         cellValue = v;
		Color foreground = null;
		
		if (v instanceof RenderableValue)
		{
			final RenderableValue p = (RenderableValue) v;
			
			p.render (this);
		}
		else if (v instanceof Image)
		{
			final int h = model.table.getRowHeight ();
			
			setText ("");
			// The icon is square: a row height of 20 scales the image to 20 by 20.
			setIcon (new ImageIcon (((Image) v).getScaledInstance (h, h, Image.SCALE_SMOOTH)));
		}
		else
		{
			setIcon (null);
			
			int fontStyle = 0;
			
			if (v instanceof SortableValue)
			{
				final SortableValue sb = (SortableValue) v;
				
				cellValue  = sb.value;
				fontStyle  = sb.fontStyle;
				foreground = sb.foreground;
			}
			
			setFont (fontStyle == 0 ? getFont () : getFont ().deriveFont (fontStyle));
			
			if (foreground == null)
			{
				// A selected cell with no explicit color keeps the selection foreground the
				// superclass applied.
				if (!selected) setForeground (model.table.getForeground ());
			}
			else setForeground (foreground);
			
			final String display;
			final Object cv = TableModelSb.identity (cellValue);
			
			// When there is no display string, the superclass formats the original value, wrapper
			// included.
			if ((display = Utils.toDisplayString (cv)) == null)
			{
				super.setValue (v);
			}
			else setText (display);
		}
	}
}
