package com.mirivia.storage;

import com.mirivia.crypto.DesCipher;
import com.mirivia.dbLib.DbConnection;
import com.mirivia.swingEx.DbStorageChooser;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbStorageFactory extends StorageFactory {
	DbConnection connection;
    private String tableName;
	int maxBackups;

    private PreparedStatement selectPathsStmt;
    private PreparedStatement selectPathsInRangeStmt;
    private PreparedStatement selectInfoStmt;
    private PreparedStatement selectDataStmt;
    private PreparedStatement insertEntryStmt;
    private PreparedStatement deleteByIdStmt;
    private PreparedStatement deleteByPathStmt;
    private PreparedStatement updateDataStmt;
    private PreparedStatement insertWithDataStmt;
	private PreparedStatement renamePathStmt;
	private PreparedStatement renamePrefixStmt;

    final PreparedStatement prepareSelectPathsInRange() throws SQLException {
		if (selectPathsInRangeStmt == null)
			selectPathsInRangeStmt = connection.prepareStatement("SELECT path FROM " + tableName + " WHERE path LIKE ? AND lastModified BETWEEN ? AND ?");
		return selectPathsInRangeStmt;
	}

    final PreparedStatement prepareSelectPaths() throws SQLException {
        if (selectPathsStmt == null)
            selectPathsStmt = connection.prepareStatement("SELECT path FROM " + tableName + " WHERE path LIKE ?");
        return selectPathsStmt;
    }

    final PreparedStatement prepareSelectInfo() throws SQLException {
        if (selectInfoStmt == null)
            selectInfoStmt = connection.prepareStatement("SELECT lastmodified, dir FROM " + tableName + " WHERE path=?");
        return selectInfoStmt;
    }

    final PreparedStatement prepareSelectData() throws SQLException {
        if (selectDataStmt == null)
            selectDataStmt = connection.prepareStatement("SELECT data FROM " + tableName + " WHERE path=?");
        return selectDataStmt;
    }

    final PreparedStatement prepareInsertEntry() throws SQLException {
        if (insertEntryStmt == null)
            insertEntryStmt = connection.prepareStatement("INSERT INTO " + tableName + " (path, dir, lastmodified) VALUES (?,?,?) ", Statement.RETURN_GENERATED_KEYS);
        return insertEntryStmt;
    }

    final PreparedStatement prepareDeleteByPath() throws SQLException {
        if (deleteByPathStmt == null)
            deleteByPathStmt = connection.prepareStatement("DELETE FROM " + tableName + " WHERE path=?");
        return deleteByPathStmt;
    }

    final PreparedStatement prepareDeleteById() throws SQLException {
        if (deleteByIdStmt == null)
            deleteByIdStmt = connection.prepareStatement("DELETE FROM " + tableName + " WHERE id=?");
        return deleteByIdStmt;
    }

    final PreparedStatement prepareInsertWithData() throws SQLException {
        if (insertWithDataStmt == null)
            insertWithDataStmt = connection.prepareStatement("INSERT INTO " + tableName + " (data, dir, path, lastmodified) VALUES (?,?,?,?)");
        return insertWithDataStmt;
    }

    final PreparedStatement prepareUpdateData() throws SQLException {
        if (updateDataStmt == null)
            updateDataStmt = connection.prepareStatement("UPDATE " + tableName + " set data = ?, lastmodified = ? WHERE path = ?");
        return updateDataStmt;
    }

	final PreparedStatement prepareRenamePath() throws SQLException {
		if (renamePathStmt == null)
		    renamePathStmt = connection.prepareStatement("UPDATE " + tableName + " set path = ? WHERE path = ?");
		return renamePathStmt;
	}

	final PreparedStatement prepareRenamePrefix() throws SQLException {
		if (renamePrefixStmt == null)
		    renamePrefixStmt = connection.prepareStatement("UPDATE " + tableName + " set path = replace(replace(concat('\u0001', path), concat('\u0001', ?), ?), '\u0001', '')  WHERE path LIKE ?");
		return renamePrefixStmt;
	}

	DbStorageFactory(DesCipher aCipher, boolean zip, int maxBackups, StorageFilter defaultFilter, String tableName, DbConnection connection) {
    	super(aCipher, zip);
    	this.connection = connection;
    	this.tableName = tableName;
    	this.maxBackups = maxBackups;
    	this.defaultFilter = defaultFilter;
    }

    @Override
    public final StorageChooser createChooser() {
        return new DbStorageChooser(this);
    }

    @Override
    public final StorageItem itemAt(String path) {
        return new DbStorageItem(path, this);
    }
}
