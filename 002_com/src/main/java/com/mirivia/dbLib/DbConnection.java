/*
 * Wraps a JDBC Connection behind guarded calls. prepareStatement refuses a closed connection.
 * beginTransaction turns auto-commit off, and endTransaction commits or rolls back and then turns
 * it back on, so the two must be called as a pair around one unit of work. DriverType holds the
 * SQL fragments and queries for each supported database. close empties the per-Class object cache
 * before closing the connection, so the class works in try-with-resources.
 */
package com.mirivia.dbLib;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Classe per la gestione della connessione.
 */
public final class DbConnection implements AutoCloseable {
    /**
     * prepareStatement, beginTransaction and endTransaction call isClosed on this without a null
     * check, so it must be non-null before any of them runs.
     */
    private Connection connection = null;
    /**
     * Cache di oggetti cercati per {@link Class}.
     */
    private final HashMap<Class<?>, Object> objectCache = new HashMap<>();

    static {
        String[] s = {":binary", ":double", ":auto"};
    }

    private final ArrayList<String> createStrings = new ArrayList<>();



    public DbConnection() {

    }

    /**
     * Tipi di driver.
     */
    public enum DriverType {
        mySqlDriver("org.gjt.mm.mysql.Driver",
                "show processlist;",
                "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?",
                "longblob",
                "double",
                "AUTO_INCREMENT",
                ""),
        msSqlDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver",
                "select DB_NAME(dbid) AS db, hostname AS Host from sys.sysprocesses where dbid > 0",
                "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?",
                "VARBINARY(MAX)",
                "decimal(10,2)",
                "IDENTITY(1,1)",
                ""),
        /**
         * This is the only entry with a null process-list query and a non-empty endAuto suffix.
         */
        sqliteDriver("org.sqlite.JDBC",
                null,
                "SELECT * FROM sqlite_master WHERE type='table' AND name=?",
                "longbinary",
                "double",
                "AUTOINCREMENT",
                " without rowid"),

        ;

        /**
         * JDBC driver class name.
         */
        private final String dName;
        /**
         * Query per elencare le connessioni attive al database.
         */
        private final String processListQuery;
        /**
         * Query che segnala se una tabella esiste o meno.
         */
        private final String tableExists;
        /**
         * Colonna binaria.
         */
        private final String tBinary;
        /**
         * Column type used for decimal values, e.g. "double", or "decimal(10,2)" for msSqlDriver.
         */
        private final String tDouble;
        /**
         * Keyword that marks an auto-increment column in this dialect.
         */
        private final String tAuto;
        /**
         * Table-level suffix that goes with the auto-increment keyword; it is empty except for
         * sqliteDriver.
         */
        private final String endAuto;

        DriverType(String dn, String plq, String te, String tBin, String tDou,
                String tAu, String eA) {
            this.dName = dn;
            this.processListQuery = plq;
            this.tableExists = te;
            this.tBinary = tBin;
            this.tDouble = tDou;
            this.tAuto = tAu;
            this.endAuto = eA;
        }
    };

    /**
     * Precondition: the connection must be open. A closed connection raises SQLException here
     * instead of reaching the driver.
     */
    public final PreparedStatement prepareStatement(String s) throws SQLException {
        if (connection.isClosed()) {
            throw new SQLException("Connection is closed!");
        }
        return connection.prepareStatement(s);
    }

    /**
     * Inizia la transazione.
     */
    public final void beginTransaction() {
        try {
            // Both a closed connection and a driver SQLException end the method normally, so
            // callers cannot rely on a transaction having been started.
            if (connection.isClosed()) {
                return;
            }
            connection.setAutoCommit(false);
        } catch (SQLException x) {
        }
    }

    /**
     * Termina la transazione.
     *
     * @param okToCommit {@code true} se va effettuato il commit della transazione.
     */
    public final void endTransaction(boolean okToCommit) throws SQLException {
        // A closed connection skips both commit and rollback without error.
        if (connection.isClosed()) {
            return;
        }
        try {
            if (okToCommit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } finally {
            // Runs even when commit or rollback throws, so auto-commit is restored before the
            // exception propagates.
            connection.setAutoCommit(true);
        }
    }

    @Override
    public final void close() {
        // The cache is emptied even when no connection was ever set.
        objectCache.clear();
        try {
            // The null check lets close run on an instance that never received a connection; an
            // SQLException on close is ignored.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException x) {
        }
    }
}
