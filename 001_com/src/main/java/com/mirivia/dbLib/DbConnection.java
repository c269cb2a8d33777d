/*
 * Wraps one JDBC connection and maps Java classes to tables through it: each class gets a lazily
 * created DbTable mapper, and the object-level find, insert, update, remove and exists methods
 * hand their work to that mapper. connect2 must run before anything else, because it picks the
 * DriverType from the connection string, opens the connection, and records which hosts are
 * attached to the same database. The chosen DriverType also supplies dialect-specific SQL and
 * column types, which hasTable, tableSqlContains and executeScript use. Transactions are bracketed
 * by beginTransaction and endTransaction, and close drops the cached mappers before closing the
 * connection.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.table.Column;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

public class DbConnection implements AutoCloseable {
    // Placeholders in SQL scripts that are replaced by the driver-specific column types
    private static final String[] TYPE_TOKENS = new String[] { ":binary", ":double", ":auto" };
    /**
     * Set by connect2 and null before it, so the dialect-dependent methods need connect2 to have
     * run.
     */
    private DriverType driverType;
    /**
     * The url, connectionString and readOnly fields keep the arguments of the last connect2 call.
     */
    private String url;
    private String connectionString;
    private boolean readOnly;
    public enum DriverType {
        /**
         * Constructor arguments in order: driver class name, host-list query (or null),
         * table-existence query with one parameter, then the binary, double and auto-increment
         * column types, and a suffix for create table statements.
         */
        mySqlDriver("org.gjt.mm.mysql.Driver", "show processlist;",
            "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?",
            "longblob", "double", "AUTO_INCREMENT", ""),
        msSqlDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "select DB_NAME(dbid) AS db, hostname AS Host from sys.sysprocesses where dbid > 0",
            "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?",
            "VARBINARY(MAX)", "decimal(10,2)", "IDENTITY(1,1)", ""),
        /**
         * No host-list query is given here, so connect2 skips host discovery for this dialect.
         */
        sqliteDriver("org.sqlite.JDBC", null, "SELECT * FROM sqlite_master WHERE type='table' AND name=?",
            "longbinary", "double", "AUTOINCREMENT",
            " without rowid");
        private final String dName;
        private final String processListSql;
        private final String tableExists;
        private final String tBinary;
        private final String tDouble;
        private final String tAuto;
        /**
         * Appended by executeScript to a create table statement that used no :auto placeholder; it
         * is empty for the first two dialects.
         */
        private final String endAuto;

        DriverType(String dName, String processListSql, String tableExists, String tBinary,
                           String tDouble, String tAuto, String endAuto) {
            this.dName = dName;
            this.processListSql = processListSql;
            this.tableExists = tableExists;
            this.tBinary = tBinary;
            this.tDouble = tDouble;
            this.tAuto = tAuto;
            this.endAuto = endAuto;
        }

        /**
         * Returns the driver class name; connect2 matches it as a substring of the connection
         * string.
         */
        public final String getName() {return dName;}
    }

    private Connection connection = null;
    /**
     * One mapper per mapped class, built on first use and emptied by close.
     */
    private final HashMap<Class<?>, DbTable> mappers = new HashMap<>();
    /**
     * Filled by connect2 with the Host column of process-list rows whose db equals the current
     * catalog.
     */
    private ArrayList<String> databaseHosts = new ArrayList<>();

    /**
     * A connection string of the form jarPath!driverClass loads the driver from that jar file. Any
     * other form, or one with more than one '!', goes through DriverManager. Only url and
     * properties reach the driver itself.
     */
    public static Connection openConnection(String url, String connectionString, Properties properties) throws SQLException {
        String[] parts;
        Connection result;
        if ((parts = connectionString.split("!")).length == 2) {
            File file = new File(parts[0]);
            try {
                URLClassLoader cl = URLClassLoader.newInstance(new URL[]{file.toURI().toURL()});
                // The class is initialized while loading, and any reflective failure is rethrown
                // as an SQLException.
                Driver driver = (Driver)Class.forName(parts[1], true, cl).newInstance();
                result = driver.connect(url, properties);
            } catch (MalformedURLException | ReflectiveOperationException e) {
                throw new SQLException(e);
            }
        } else result = DriverManager.getConnection(url, properties);
        // Driver.connect returns null when it does not accept the url, so that case is reported as
        // an error instead of returning null.
        if (result == null) throw new SQLException("Connection error");
        else return result;
    }

    public final void attachTo(Class<?> table, DbConnection conn) throws SQLException {
        attachWith(table, conn, null, null, null);
    }

    public final void attachWith(Class<?> table, DbConnection conn, String idField, Object idValue, Object keyValue) throws SQLException {
        mapperFor(table).copyTo(conn, idField, idValue, keyValue);
    }

    /**
     * Lazily builds and caches the mapper, so repeated calls for the same class reuse one DbTable
     * bound to this connection.
     */
    final DbTable mapperFor(Class<?> table) {
        if (!mappers.containsKey(table)) mappers.put(table, new DbTable(this, table));
        return mappers.get(table);
    }

    public final boolean hasAny(Class<?> table) {
        // A null condition asks whether the table has any row at all.
        return mapperFor(table).existsWhere(null);
    }

    public final boolean hasMatching(Class<?> table, String where, Object ... args) {
        return mapperFor(table).existsWhere(where, args);
    }

    public final <T> ArrayList<T> findAll(Class<T> table) {
        return findWhere(table, null);
    }

    @SuppressWarnings("unchecked")
    public final <T> ArrayList<T> findWhere(Class<T> table, String where, Object ... args) {
        return (ArrayList<T>)mapperFor(table).queryList(where, args);
    }

    public final void insert(Object object) throws SQLException {
        mapperFor(object.getClass()).store(object, true);
    }

    public final void updateField(Class<?> table, String field, Object value) throws SQLException {
        mapperFor(table).deleteWhere(field, value);
    }

    public final void clearTable(Class<?> table) throws SQLException {
        mapperFor(table).deleteAll();
    }

    public final boolean updateField(Object object, String field, Object outVal, boolean isBinary) {
        try {
            return mapperFor(object.getClass()).writeColumn(object, field, outVal, false);
        } catch (SQLException ex) {
            // Failures are logged and reported as false instead of being thrown; the try variants
            // below follow the same pattern.
            com.mirivia.utils.AppUtils.logError(ex);
            return false;
        }
    }

    public final boolean update(Object object) throws SQLException {
        return mapperFor(object.getClass()).store(object, false);
    }

    public final void remove(Object instance) throws SQLException {
        mapperFor(instance.getClass()).delete(instance);
    }

    public final boolean tryUpdate(Object object) {
        try {
            return mapperFor(object.getClass()).store(object, false);
        } catch (SQLException ex) {
            com.mirivia.utils.AppUtils.logError(ex);
            return false;
        }
    }

    public final boolean tryInsert(Object instance) {
        try {
            return mapperFor(instance.getClass()).store(instance, true);
        } catch (SQLException ex) {
            com.mirivia.utils.AppUtils.logError(ex);
            return false;
        }
    }

    public final boolean upsert(Object object) {
        try {
            DbTable reflector;
            // Inserts when exists reports no matching row and updates otherwise, so the decision
            // costs one extra query per call.
            return (reflector = mapperFor(object.getClass())).store(object, !reflector.exists(object));
        } catch (SQLException ex) {
            com.mirivia.utils.AppUtils.logError(ex);
            return false;
        }
    }

    public final boolean refreshField(Object object, String field) {
        try {
            return mapperFor(object.getClass()).loadByField(object, field);
        } catch (SQLException ex) {
            com.mirivia.utils.AppUtils.logError(ex);
            return false;
        }
    }

    public final boolean refreshById(Object object, int id) {
        try {
            return mapperFor(object.getClass()).updateColumn(object, id);
        } catch (SQLException ex) {
            com.mirivia.utils.AppUtils.logError(ex);
            return false;
        }
    }

    public final boolean exists(Object object) {
        try {
            return mapperFor(object.getClass()).exists(object);
        } catch (SQLException ex) {
            com.mirivia.utils.AppUtils.logError(ex);
            return false;
        }
    }

    public final <T> Optional<T> findOne(Class<T> table, String where, Object ... args) {
        return mapperFor(table).findFirst2(where, args);
    }

    public final <T> Optional<T> findById(Class<T> table, Object ... idValues) {
        return mapperFor(table).findByKey(idValues);
    }

    public final boolean hasTable(String tableName) throws SQLException {
        // Runs the dialect's existence query with the name as its single parameter, and any
        // returned row counts as present.
        try (PreparedStatement statement = prepareStatement(driverType.tableExists)) {
            statement.setString(1, tableName);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    public final boolean tableSqlContains(String tableName, String patt) throws SQLException {
        // For this dialect the check is skipped and always answers true.
        if (driverType == DriverType.msSqlDriver) return true;
        try (PreparedStatement statement = prepareStatement(driverType.tableExists)) {
            statement.setString(1, tableName);
            try (ResultSet result = statement.executeQuery()) {
                // Only the first matching row is read, and it must expose a column labelled sql
                // containing the table's definition.
                if (result.next()) return result.getString("sql").contains(patt);
            }
        }
        return false;
    }

    public final void executeScript(String res) throws SQLException {
        // Statements are split on every semicolon, so a script must not use semicolons inside
        // strings or bodies.
        for (String instruction : com.mirivia.utils.AppUtils.readResourceText(res).split(";")) {
            StringBuilder builder = new StringBuilder(instruction);
            boolean isAuto = false;
            int pos = 0;
            // Scans each colon in turn. After a replacement, pos stays at the start of the
            // inserted text, and none of the enum's replacement strings contain a colon, so
            // scanning continues past it.
            while ((pos = builder.indexOf(":", pos)) >= 0) {
                boolean matched = false;
                for (int k = 0; k < TYPE_TOKENS.length; k += 1) {
                    // The bounds check keeps substring from running past the end when a colon sits
                    // near the end of the statement.
                    if (pos + TYPE_TOKENS[k].length() <= builder.length()
                            && builder.substring(pos, pos + TYPE_TOKENS[k].length()).equals(TYPE_TOKENS[k])) {
                        String replacement = null;
                        switch (k) {
                            case 0:
                                replacement = driverType.tBinary;
                                break;
                            case 1:
                                replacement = driverType.tDouble;
                                break;
                            case 2:
                                replacement = driverType.tAuto;
                                // Records that the statement declares an auto-increment column,
                                // which suppresses endAuto below.
                                isAuto = true;
                                break;
                        }
                        if (replacement != null)
                            builder.replace(pos, pos + TYPE_TOKENS[k].length(), replacement);
                        matched = true;
                        break;
                    }
                }
                // a colon that is not a placeholder is skipped
                if (!matched) pos++;
            }
            // Skips blank fragments, such as the text after a script's final semicolon.
            if (builder.toString().trim().isEmpty()) continue;
            // The prefix is compared case-insensitively over its 12 characters. For example, with
            // the sqlite dialect, "CREATE TABLE t (k text primary key)" gets " without rowid"
            // appended, while a statement containing :auto gets nothing.
            if (!isAuto && builder.toString().trim().regionMatches(true, 0, "create table", 0, 12))
                builder.append(driverType.endAuto);
            try (PreparedStatement statement = prepareStatement(builder.toString())) {
                statement.execute();
            }
        }
    }

    public final void connect2(String url, String connectionString, boolean readOnly) throws SQLException {
        // The first enum constant whose driver class name occurs in the connection string wins,
        // checked in declaration order. If none occurs, the connection string becomes the
        // exception message.
        driverType = Arrays.stream(DriverType.values())
            .filter(d -> connectionString.contains(d.getName())).findFirst().orElseThrow(() -> new SQLException(connectionString));
        this.url = url;
        this.connectionString = connectionString;
        this.readOnly = readOnly;
        Properties props = new Properties();
        if (driverType == DriverType.sqliteDriver) {
            // Both properties apply only to the sqlite dialect; read-only mode is also set on the
            // connection after opening.
            if (this.readOnly) props.setProperty("open_mode", "65");
            props.setProperty("foreign_keys", "true");
        }
        connection = openConnection(this.url, this.connectionString, props);
        // Connections that cannot report generated keys are rejected outright.
        if (!connection.getMetaData().supportsGetGeneratedKeys())
            throw new SQLException("No support for GetGeneratedKeys!!!");
        // Clearing first keeps hosts from an earlier connect2 call from piling up.
        databaseHosts.clear();
        if (driverType == DriverType.sqliteDriver && this.readOnly) makeReadOnly(true);
        String query;
        // The process-list query must return columns labelled db and Host; each row whose db
        // matches the catalog case-insensitively adds its host.
        if ((query = driverType.processListSql) != null)
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next())
                        if (connection.getCatalog().equalsIgnoreCase(result.getString("db")))
                            databaseHosts.add(result.getString("Host"));
                }
            }
    }

    private boolean makeReadOnly(boolean readOnly) {
        try {
            // Always switches the connection to read-only regardless of the argument, and reports
            // false instead of throwing if the driver refuses.
            connection.setReadOnly(true);
            return true;
        } catch (SQLException e) {return false;}
    }

    public final boolean isClosed() {
        try {
            // Also answers true before connect2 has run and when the status check itself fails.
            if (connection == null || connection.isClosed()) return true;
            else return false;
        } catch (SQLException e) {return true;}
    }

    public final PreparedStatement prepareStatement(String sql) throws SQLException {
        // Needs connect2 to have run, since connection starts out null.
        if (connection.isClosed()) throw new SQLException("Connection is closed!");
        return connection.prepareStatement(sql);
    }

    // generated keys are always requested, whatever the argument
    public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        if (connection.isClosed()) throw new SQLException("Connection is closed!");
        return connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * Commits or rolls back, then restores auto-commit in the finally block even if commit or
     * rollback throws. It does nothing on a closed connection.
     */
    public final void endTransaction(boolean commit) throws SQLException {
        if (connection.isClosed()) return;
        try {
            if (commit) connection.commit();
            else connection.rollback();
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * Turns off auto-commit so that the following statements wait for endTransaction; failures are
     * ignored.
     */
    public final void beginTransaction() {
        try {
            if (connection.isClosed()) return;
            connection.setAutoCommit(false);
        } catch (SQLException e) {}
    }

    public final void executeUpdate(String sql, Object ... args) throws SQLException {
        // Silently does nothing on a closed or read-only connection instead of throwing.
        if (connection.isClosed() || connection.isReadOnly()) return;
        try (PreparedStatement statement = prepareWithArgs(sql, args)) {
            statement.executeUpdate();
        }
    }

    public final DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    /**
     * Returns null when the bytes cannot be read back as an object or the class is unknown.
     */
    @SuppressWarnings("unchecked")
    private static <E> E deserialize(byte[] data) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
            try (ObjectInputStream ois = new ObjectInputStream(bis)) {
                return (E) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns null when the object cannot be written, for example when it is not serializable.
     */
    private static byte[] serialize(Object obj) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(obj);
                return bos.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] doublesToBytes(double[] data) {
        // Eight bytes per double in ByteBuffer's default big-endian order; for example, 3 values
        // give 24 bytes.
        ByteBuffer bb = ByteBuffer.allocate(data.length << 3);
        for (int i = 0; i < data.length; i += 1) bb.putDouble(data[i]);
        return bb.array();
    }

    /**
     * toField true converts a stored column value into the field's form, and false converts the
     * other way. Processes without a case here pass the value through unchanged.
     */
    static Object convert(Column.Process proc, Object src, boolean toField) {
        switch (proc) {
            case descr:
                if (toField) return com.mirivia.dbLib.DbDescription.deserialize((String) src);
                else return ((com.mirivia.dbLib.DbDescription) src).serialize();
            case objects:
                if (toField) return deserialize((byte[]) src);
                else return serialize(src);
            case longArr:
                if (toField) {
                    byte[] data = (byte[]) src;
                    // Each long takes 8 bytes, so a 20-byte value yields 2 longs and the trailing
                    // 4 bytes are ignored.
                    long[] ds = new long[data.length / 8];
                    ByteBuffer bb = ByteBuffer.wrap(data);
                    Arrays.setAll(ds, i -> bb.getLong());
                    return ds;
                } else {
                    long[] ds = (long[]) src;
                    ByteBuffer bb = ByteBuffer.allocate(ds.length << 3);
                    for (int i = 0; i < ds.length; i += 1) bb.putLong(ds[i]);
                    return bb.array();
                }
            case doubleArr:
                if (toField) {
                    byte[] data = (byte[]) src;
                    double[] ds = new double[data.length / 8];
                    ByteBuffer bb = ByteBuffer.wrap(data);
                    Arrays.setAll(ds, i -> bb.getDouble());
                    return ds;
                } else return doublesToBytes((double[]) src);
            case doubleMat:
                // layout: row count as int, followed by all values row by row
                if (toField) {
                    byte[] data = (byte[]) src;
                    ByteBuffer bb = ByteBuffer.wrap(data);
                    double[][] m = new double[bb.getInt()][];
                    // Every row is read back with the same length L. For example, a 2 by 3 matrix
                    // is written as 4 + 6 × 8 = 52 bytes, and reading gives L = (52 − 4) / 8 / 2 =
                    // 3.
                    int L = (data.length - 4) / 8 / m.length;
                    for (int i = 0; i < m.length; i += 1) {
                        m[i] = new double[L];
                        Arrays.setAll(m[i], j -> bb.getDouble());
                    }
                    return m;
                } else {
                    double[][] m = (double[][]) src;
                    // The buffer is sized to 8 bytes per value across all rows, plus 4 for the
                    // leading row count.
                    ByteBuffer bb = ByteBuffer.allocate((Arrays.stream(m).mapToInt(v -> v.length).sum() << 3) + 4);
                    bb.putInt(m.length);
                    for (int i = 0; i < m.length; i += 1)
                        for (int j = 0; j < m[i].length; j += 1) bb.putDouble(m[i][j]);
                    return bb.array();
                }
            default:
                return src;
        }
    }

    final PreparedStatement prepareWithArgs(String cmd, Object[] args) throws SQLException {
        // Counts every question mark in the SQL text, including any inside string literals, as the
        // number of parameters to bind.
        long total = cmd.chars().filter(c -> c == '?').count();
        PreparedStatement statement;
        bindParams(statement = prepareStatement(cmd), total, 0, args);
        return statement;
    }

    // lists are flattened; a DateSpan binds two parameters (start and end of the range)
    private static int bindParams(PreparedStatement statement, long total, int k, Object[] params) throws SQLException {
        for (Object param : params) {
            if (param instanceof List<?>) k = bindParams(statement, total, k, ((List<?>)param).toArray());
            else {
                // Once more arguments arrive than counted placeholders, binding stops and the rest
                // are ignored.
                if (++k > total) return k;
                else if (param instanceof com.mirivia.utils.DateSpan) {
                    com.mirivia.utils.DateSpan span = (com.mirivia.utils.DateSpan)param;
                    statement.setTimestamp(k++, Timestamp.valueOf(span.getStart().atStartOfDay()));
                    // The end bound is moved to 23:59:59 so that the whole last day falls within
                    // the range.
                    statement.setTimestamp(k, Timestamp.valueOf(span.getEnd().atStartOfDay().withHour(23).withMinute(59).withSecond(59)));
                }
                else if (param instanceof double[]) statement.setBytes(k, doublesToBytes((double[])param));
                else statement.setObject(k, param);
            }
        }
        return k;
    }

    /**
     * Exceptions while closing are swallowed, so close never throws, and it is a no-op on a
     * connection that was never opened.
     */
    @Override public void close() {
        mappers.clear();
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException ex) {}
    }
}
