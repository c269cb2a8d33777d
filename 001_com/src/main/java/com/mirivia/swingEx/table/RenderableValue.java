package com.mirivia.swingEx.table;

import javax.swing.table.TableCellRenderer;

/*******************************************************************************************
 * If a cell value is assignable to this class then the related component is delegated to
 * itself for proper rendering.
 */
public interface RenderableValue
{
	/***********************************************************************
	 * Called from a table cell renderer for setting the field text.
	 * @param tcr The renderer for this table cell
	 */
	void render (final TableCellRenderer tcr);
	
	/**
	 * Keys returned within one column must be mutually comparable, since Comparable is used raw.
	 */
	Comparable getSortKey ();
}
