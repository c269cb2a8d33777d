package Comps.compsarchive;

import com.mirivia.dbLib.DbConnection;

/**
 * ExternalSource whose constructor only creates a DbConnection; it holds no state.
 */
public final class DbExternalSource extends ExternalSource {
  public DbExternalSource() {
    // the connection is created but not kept
    new DbConnection();
  }
}
