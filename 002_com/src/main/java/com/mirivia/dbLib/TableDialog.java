/*
 * A print page tied to a TableData type. tryCommit saves through onCommit(true) unless read-only.
 * On a ValidationException it asks the user yes/no, calls commit(false) on yes, and returns false
 * either way.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.dialogs.PrintPage;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.TableData;

public abstract class TableDialog<D extends TableData> extends PrintPage
{

	public TableDialog()
	{
	}

	@Override
	public final boolean tryCommit()
	{
		try
		{
			if (!isReadOnly())
				onCommit(true);
			return true;
		}
		catch (final ValidationException e)
		{
			if (AppFrame.getInstance().askYesNo(
					DialogLoader.res.getString("Err_saving"),
					AppFrame.getInstance().getAppName()))
				commit(false);
			return false;
		}
	}
}
