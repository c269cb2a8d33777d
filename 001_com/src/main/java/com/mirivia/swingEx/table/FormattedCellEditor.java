/*
 * A DefaultCellEditor over a text field, combo box, check box, DatePicker or EditorWidget that
 * fills text-field editors with formatted dates, date-times and doubles.
 */
package com.mirivia.swingEx.table;

import com.mirivia.swingEx.EditorWidget;
import com.mirivia.swingEx.calendar.DatePicker;
import com.mirivia.utils.Utils;

import java.awt.Component;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

/**********************************************************************
 * Supports formatting of cells for numbers, dates and times.
 */
public final class FormattedCellEditor extends DefaultCellEditor
{
	public FormattedCellEditor (final JTextField jtf)
	{
		super (jtf);
	}
	
	public FormattedCellEditor (final JComboBox jcb)
	{
		super (jcb);
	}
	
	public FormattedCellEditor (final JCheckBox jcb)
	{
		super (jcb);
	}
	
	public FormattedCellEditor (DatePicker p)
	{
		// The superclass needs a component to build, so a text field is passed and then replaced
		// by the picker and by a delegate that moves LocalDate values in and out, while the
		// picker's action event stops editing.
		super (new JTextField ());
		
		editorComponent = p;
		clickCountToStart = 1;
		
		delegate = new EditorDelegate ()
		{
			public final void setValue (Object value)
			{
				// Any value that is neither a LocalDate nor null fails this cast.
				p.setDate ((LocalDate) value);
			}
			
			public final Object getCellEditorValue ()
			{
				return p.getDate ();
			}
		};
		
		p.addActionListener (delegate);
	}
	
	public FormattedCellEditor (final EditorWidget b)
	{
		super (new JTextField ());
		
		editorComponent = b;
		clickCountToStart = 1;
		
		delegate = new EditorDelegate ()
		{
			public final void setValue (Object value)
			{
				// A null cell opens the widget with an empty path, and the value returned on
				// commit is getField, not this path.
				b.setPath (value != null ? value.toString () : "");
			}
			
			public final Object getCellEditorValue ()
			{
				return b.getField ();
			}
		};
		
		b.addActionListener (delegate);
	}
	
	@Override
	public final Component getTableCellEditorComponent
	(final JTable table, final Object value, final boolean isSelected, final int row, final int column)
	{
		Component c = super.getTableCellEditorComponent (table, value, isSelected, row, column);
		
		// Only text-field editors are reformatted, and other value types keep the text the
		// superclass set; doubles go through Utils.formatGrouped with argument 3.
		if (c instanceof JTextField)
		{
			final JTextField jtf = (JTextField) c;
			
			if (value instanceof LocalDate)
			{
				jtf.setText (Utils.formatShortDate ((LocalDate) value));
			}
			else if (value instanceof LocalDateTime)
			{
				jtf.setText (Utils.formatDateTime ((LocalDateTime) value));
			}
			else if (value instanceof Double)
			{
				jtf.setText (Utils.formatGrouped (((Double) value).doubleValue (), 3));
			}
		}
		
		return c;
	}
}
