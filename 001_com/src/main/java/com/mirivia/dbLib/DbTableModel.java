/*
 * Table model that runs row deletions and dialog edits inside DbConnection transactions and writes
 * cell changes through to the connection. Each time a synchronous edit starts, the rows are
 * reloaded from connection.findAll for the class given to the constructor.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.table.ColumnSpec;
import com.mirivia.swingEx.table.TableData;
import com.mirivia.swingEx.table.TableModelSb;
import com.mirivia.utils.AppUtils;

import java.sql.SQLException;
import java.util.EnumSet;

public class DbTableModel<T extends TableData> extends TableModelSb<T> {
  private final DbConnection connection;

  public DbTableModel(DbConnection connection, ColumnSpec[] columns, Class<T> cl) {
    super(columns, cl);
    this.connection = connection;
    clazz = cl;
  }

  /**
   * Hook run inside the delete transaction after the row has left the model. An SQLException
   * thrown here rolls the transaction back.
   */
  protected void afterDelete(T elem) throws SQLException {

  }

  @Override
  protected void removeRow(int row) {
    T elem = getRow(row);
    try {
      connection.beginTransaction();
      connection.remove(elem);
      super.removeRow(row);
      afterDelete(elem);
      connection.endTransaction(true);
    } catch (SQLException e) {
      AppUtils.logError(e);
      try {
        connection.endTransaction(false);
      } catch (SQLException e1) {
      }
    }
  }

  @Override
  public boolean isCellEditable(int row, int col) {
    return true;
  }

  @Override
  // Esegue la modifica della riga all'interno di una transazione
  protected EnumSet<TableModelSb.Op> editRowDialog(int row) {
    connection.beginTransaction();
    EnumSet<TableModelSb.Op> res = super.editRowDialog(row);
    try {
      // A non-null dialog result commits and a null result rolls back. If ending the transaction
      // fails, the caller gets null.
      connection.endTransaction(res != null);
    } catch (SQLException e) {
      AppUtils.logError(e);
      res = null;
    }
    return res;
  }

  @Override
  protected void onCellChanged(int row, int col, T elem) {
    // A negative column upserts the whole element; otherwise the column index is passed to
    // refreshById.
    if (col < 0)
      connection.upsert(elem);
    else
      connection.refreshById(elem, col);
  }

  @Override
  public void onEditStart(boolean async) throws ValidationException {
    if (!async) {
      clearRows();
      getRows().addAll(connection.findAll(clazz));
    }
  }
}
