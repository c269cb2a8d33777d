package com.mirivia.storage;

import com.mirivia.crypto.DesCipher;
import com.mirivia.dbLib.DbConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is an implementation of an abstract factory pattern for
 * retrieving the storage items as files or images for database.
 */
public final class DbStorageFactory extends StorageFactory {
    /**
     * The lazily prepared statements.
     */
    private PreparedStatement pathsLikeStatement, pathsInRangeStatement,
        modifiedAndDirStatement, dataStatement, insertEntryStatement,
        deleteByIdStatement, deleteByPathStatement, updateDataStatement,
        updateModifiedStatement, insertWithDataStatement,
        renamePathStatement, replacePathPrefixStatement;
    int mode;
    
    /**
     * The database connection.
     */
    DbConnection connection;
    
    /**
     * The database table name.
     */
    private String tableName;

    /**
     * Constructs StorageFactory object to process the data in a database.
     *
     * @param cipher A cipher to be used to decode data of the storage items.
     * @param readOnly Specifies if the data is read-only or writable. True if
     * the data operations are read-only.
     * @param mode The storage mode.
     * @param resolver The file filter. May be null.
     * @param tableName The database table name.
     * @param connection The database connection.
     */
    DbStorageFactory(final DesCipher cipher,
            final boolean readOnly, final int mode, StorageFilter resolver,
            final String tableName, final DbConnection connection) {
        super(cipher, readOnly);
        this.connection = connection;
        this.tableName = tableName;

        this.mode = mode;
        this.defaultFilter = resolver;
    }

    /**
     * Prepares a statement which selects the paths matching a partial path
     * and modified within a time range.
     *
     * @return The prepared statement.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement preparePathsInRangeStatement()
    throws SQLException {
        if (pathsInRangeStatement == null) {
            pathsInRangeStatement = connection.prepareStatement("SELECT path" 
                + " FROM " + tableName + " WHERE path LIKE ?"
                + " AND lastModified BETWEEN ? "
                + "AND ?"
            );
        }
        return pathsInRangeStatement;
    }

    /**
     * Prepares a statement which selects
     * the paths for the given partial path.
     *
     * @return The prepared statement.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement preparePathsLikeStatement()
    throws SQLException {
        if (pathsLikeStatement == null) {
            pathsLikeStatement = connection.prepareStatement("SELECT path"
                + " FROM " + tableName + " WHERE path LIKE ?");
        }
        return pathsLikeStatement;
    }

    /**
     * Prepares a statement which selects the lastmodified timestamp
     * and the directory flag of the item.
     *
     * @return The prepared statement.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareModifiedAndDirStatement()
    throws SQLException {
        if (modifiedAndDirStatement == null) {
            modifiedAndDirStatement = connection.prepareStatement("SELECT "
                + "lastmodified, dir FROM " + tableName + " WHERE path=?");
        }
        return modifiedAndDirStatement;
    }

    /**
     * Prepares a statement which selects
     * the binary data for the given path.
     *
     * @return The prepared statement.
     * @throws SQLException Error.
     */
    final PreparedStatement prepareDataStatement()
    throws SQLException {
        if (dataStatement == null) {
            dataStatement = connection.prepareStatement(
                "SELECT data FROM " + tableName + " WHERE path=?");
        }
        return dataStatement;
    }

    /**
     * Prepares a statement which inserts a new storage item entry
     * and returns the generated keys.
     *
     * @return The prepared statement.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareInsertEntryStatement()
    throws SQLException {
        if (insertEntryStatement == null) {
            insertEntryStatement = connection.prepareStatement(
                "INSERT INTO " + tableName + " (path, dir, lastmodified)" +
                " VALUES (?,?,?) ", Statement.RETURN_GENERATED_KEYS);
        }
        return insertEntryStatement;
    }

    /**
     * Prepares a statement which deletes storage item entry for the given path.
     *
     * @return The statement for deleting entry.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareDeleteByPathStatement()
    throws SQLException {
        if (deleteByPathStatement == null) {
            deleteByPathStatement = connection.prepareStatement(
                "DELETE FROM " + tableName + " WHERE path=?");
        }
        return deleteByPathStatement;
    }

    /**
     * Prepares a statement which deletes storage item entry for the given id.
     *
     * @return The statement for deleting entry.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareDeleteByIdStatement()
    throws SQLException {
        if (deleteByIdStatement == null) {
            deleteByIdStatement = connection.prepareStatement(
                "DELETE FROM " + tableName + " WHERE id=?");
        }
        return deleteByIdStatement;
    }
    
    /**
     * Prepares a statement which insert storage item entry with data for
     * the given path.
     *
     * @return The statement for insert entry.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareInsertWithDataStatement()
    throws SQLException {
        if (insertWithDataStatement == null) {
            insertWithDataStatement = connection.prepareStatement(
                "INSERT INTO " + tableName +
                " (data, dir, path, lastmodified) VALUES (?,?,?,?)");
        }
        return insertWithDataStatement;
    }

    /**
     * Prepares a statement which updates the data of an existing entry.
     *
     * @return The statement for updating entry data.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareUpdateDataStatement()
    throws SQLException {
        if (updateDataStatement == null) {
            updateDataStatement = connection.prepareStatement(
                "UPDATE " + tableName +
                " set data = ?, lastmodified = ? WHERE path = ?");
        }
        return updateDataStatement;
    }

    /**
     * Prepares a statement which updates the lastmodified timestamp
     * of an existing entry.
     *
     * @return The statement for updating the timestamp.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareUpdateModifiedStatement()
    throws SQLException {
        if (updateModifiedStatement == null) {
            updateModifiedStatement = connection.prepareStatement(
                "UPDATE " + tableName +
                " set lastmodified = ? WHERE path = ?");
        }
        return updateModifiedStatement;
    }

    /**
     * Prepares a statement which renames the storage item path.
     *
     * @return The statement for renaming the storage item path.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareRenamePathStatement()
    throws SQLException {
        if (renamePathStatement == null) {
            renamePathStatement = connection.prepareStatement(
                "UPDATE " + tableName + " set path = ? WHERE path = ?");
        }
        return renamePathStatement;
    }

    /**
     * Prepares a statement which replaces the old path with the new one
     * for the storage item at the old path and the items under it.
     *
     * @return The statement for renaming the storage item path.
     *
     * @throws SQLException Error.
     */
    final PreparedStatement prepareReplacePathPrefixStatement()
            throws SQLException {
        if (replacePathPrefixStatement == null) {
            replacePathPrefixStatement = connection.prepareStatement(
                "UPDATE " + tableName +
                " set path = replace(replace(concat('\u0001', path), concat('\u0001', ?), ?), '\u0001', '')  WHERE path = ? OR path LIKE ?");
        }

        return replacePathPrefixStatement;
    }

    @Override
    public final StorageChooser createChooser() {
        return new DbStorageChooser(this);
    }

    @Override
    public final StorageItem itemAt(String path) {
        return new DbFile(path, this);
    }
}
