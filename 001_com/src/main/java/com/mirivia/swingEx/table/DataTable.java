/*
 * A JTable driven by a TableModelSb that links the model back to the table, has the model rebuild
 * the columns whenever such a model is set, and forwards header clicks, row clicks and tooltip
 * requests to the model. Pressing Delete asks for confirmation, then removes the selected rows the
 * model allows deleting.
 */
package com.mirivia.swingEx.table;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import com.mirivia.swingEx.apps.AppFrame;

public class DataTable extends JTable
{
	static ResourceBundle bundle = ResourceBundle.getBundle ("com.mirivia.utils.Res");
	
	static
	{
		// UIManager defaults are global, so every table created after this class loads gets a
		// zero-width focus border and shows no focused-cell outline.
		UIManager.put ("Table.focusCellHighlightBorder", new LineBorder (Color. black, 0));
	}
	
	public DataTable ()
	{
		this (null);
	}
	
	public DataTable (TableModelSb model)
	{
		super (model);
		
		if (model != null) model.table = this;
		
		// With auto-creation off, a structure-changed event from the model does not replace the
		// columns the model built.
		setAutoCreateColumnsFromModel (false);
		
		final JTableHeader header = getTableHeader ();
		
		header.addMouseListener (headerListener);
		header.setReorderingAllowed (true);
		
		addMouseListener (rowListener);
		
		getSelectionModel ().addListSelectionListener
		(
			e ->
			{
				// Runs the static TableModelSb.setup once per settled selection change and skips
				// the intermediate events fired during a mouse drag.
				if (!e.getValueIsAdjusting ())
				{
					getModel ();
					TableModelSb.setup ();
				}
			}
		);
		
		getInputMap ().put (KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0), "DELETE");
		
		getActionMap ().put
		(
			"DELETE",
			new AbstractAction ()
			{
				@Override
				public final void actionPerformed (ActionEvent e)
				{
					deleteSelectedRows ();
				}
			}
		);
	}
	
	@Override
	public String getToolTipText (MouseEvent e)
	{
		final String tip;
		final int row = rowAtPoint (e.getPoint ());
		
		if (row >= 0)
		{
			final TableModelSb m = (TableModelSb) getModel ();
			
			// If the model returns no tip, or the point lies below the last row, the default
			// tooltip is used.
			tip = m.getToolTip (m.getRow (row));
		}
		else tip = null;
		
		return tip == null ? super.getToolTipText (e) : tip;
	}
	
	@SuppressWarnings ("DataFlowIssue")
	public final void deleteSelectedRows ()
	{
		final TableModelSb m = (TableModelSb) getModel ();
		
		// Scans first so the prompt appears only when at least one selected row may be deleted.
		final boolean noneDeletable =
			!IntStream.range (0, m.getRowCount ()).anyMatch
			(
				row ->
				{
					if (isRowSelected (row) && m.allow (row, TableModelSb.Modify.canDelete))
					{
						return true;
					}
					else return false;
				}
			);
		
		if
		(
			noneDeletable ||
			!AppFrame.getInstance ().askYesNo (bundle.getString ("Cancellare"), null)
		)
			return;
		
		// Walks from the last row down so a removal shifts only rows already visited: with rows 2
		// and 5 selected, row 5 goes first and row 2 keeps its index.
		for (int vi = m.getRowCount () - 1; vi >= 0; vi--)
		{
			if (isRowSelected (vi) && m.allow (vi, TableModelSb.Modify.canDelete))
			{
				m.removeRow (vi);
			}
		}
	}
	
	@Override
	@SuppressWarnings ("rawtypes")
	public void setModel (TableModel viewModel)
	{
		super.setModel (viewModel);
		
		if (viewModel instanceof TableModelSb)
		{
			final TableModelSb m = (TableModelSb) viewModel;
			final DataTable    t = this;
			
			// Strips every existing column, including any JTable created from the new model,
			// before the model builds its own.
			while (t.getColumnCount () > 0)
			{
				final TableColumn otc = t.getColumnModel ().getColumn (0);
				
				otc.setCellRenderer  (null);
				otc.setHeaderRenderer (null);
				otc.setCellEditor    (null);
				t.removeColumn (otc);
			}
			
			m.table = this;
			m.buildColumns ();
		}
	}
	
	@Override
	public void tableChanged (TableModelEvent e)
	{
		// A whole-table refresh reports rows 0 to Integer.MAX_VALUE and triggers a sort, while a
		// single-row update has equal bounds and skips it.
		if (e.getFirstRow () != e.getLastRow ())
		{
			((TableModelSb) getModel ()).sortRows ();
		}
		
		super.tableChanged (e);
	}
	
	private final MouseListener headerListener = new MouseAdapter ()
	{
		@Override
		public final void mouseClicked (MouseEvent e)
		{
			((TableModelSb) getModel ()).onHeaderMouse (e);
		}
	};
	
	private final MouseListener rowListener = new MouseAdapter ()
	{
		@Override
		public final void mouseClicked (MouseEvent e)
		{
			((TableModelSb) getModel ()).onRowMouse (e);
		}
	};
}
