/*
 * Keeps file-like entries as database rows keyed by a slash-separated path, using prepared
 * statements from DbStorageFactory and its shared connection, whose
 * beginTransaction/endTransaction pair wraps every write. Directories are rows flagged true with
 * null data, and children are found by matching the directory path plus "/" with a LIKE pattern,
 * so the hierarchy exists only in the path strings. A lock is an extra row named path + ".lck"
 * whose generated id stays in lockId until unlock deletes it. Writes go through applyTimestamp,
 * which updates an existing row or inserts a new one, and reads return the blob either as a
 * deserialized object or as a stream tied to its result set.
 */
package com.mirivia.storage;

import com.mirivia.utils.AppUtils;
import com.mirivia.utils.Couple;
import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ImgWriter;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

public final class DbFile extends StorageItem {

	/**
	 * Shared by all instances and used only by createTempFile to build random names.
	 */
	private static final SecureRandom random = new SecureRandom();
	private DbStorageFactory factory;
	private String path;
	/**
	 * -1 means no lock is held; otherwise it is the generated id of this item's lock row.
	 */
	private int lockId = -1;

	DbFile(String name, DbStorageFactory factory) {
		this.factory = factory;
		// Normalizes to a leading slash and no trailing slash: null becomes "/tmp", "/" stays,
		// "docs/" becomes "/docs" and "a/b" becomes "/a/b".
		this.path = name == null ? "/tmp" : name.equals("/") ? name : (name
				.startsWith("/") ? "" : "/")
				+ (name.endsWith("/") ? name.substring(0, name.length() - 1)
						: name);
	}

	@Override
	final int getMaxBackups() {
		return factory.mode;
	}

	@Override
	public final StorageFactory getFactory() {
		return factory;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <T> T read() throws StorageException {
		try {
			PreparedStatement ps = factory.prepareDataStatement();
			ps.setString(1, path);
			try (ResultSet rSet = ps.executeQuery()) {
				if (rSet.next())
					return (T) factory.readObject(rSet.getBinaryStream(1), true);
				else
					throw new StorageNotFoundException(path);
			}
		} catch (IOException | ClassNotFoundException | SQLException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public final boolean tryLock2() throws StorageException {
		// Re-entrant: a lock already held reports success without inserting another row.
		if (lockId >= 0)
			return true;
		try {
			factory.connection.beginTransaction();
			PreparedStatement ps = factory.prepareInsertEntryStatement();
			// The lock row is a non-directory entry at path + ".lck". Any SQLException rolls back
			// and returns false with lockId reset to -1.
			ps.setString(1, path + ".lck");
			ps.setBoolean(2, false);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			{
				ResultSet rs = ps.getGeneratedKeys();
				if (rs.next()) {
					// unlock later deletes the lock row by this id, not by path.
					lockId = rs.getInt(1);
				}
			}
			factory.connection.endTransaction(true);
			return true;
		} catch (SQLException ex) {
			try {
				lockId = -1;
				factory.connection.endTransaction(false);
			} catch (SQLException e) {
			}
			return false;
		}
	}

	@Override
	public final void unlock() {
		if (lockId < 0)
			return;
		try {
			factory.connection.beginTransaction();
			PreparedStatement ps = factory.prepareDeleteByIdStatement();
			ps.setInt(1, lockId);
			ps.executeUpdate();
			// Reset only after the delete runs, so a failed delete keeps lockId and a later unlock
			// can try again.
			lockId = -1;
			factory.connection.endTransaction(true);
		} catch (SQLException e) {
			try {
				AppUtils.logError(e);
				factory.connection.endTransaction(false);
			} catch (SQLException ex) {
			}

		}
	}

	@Override
	public final void write(InputStream in) throws StorageException {
		applyTimestamp(in, 0);
	}

	@Override
	public final void writeBytes(byte[] b) throws StorageException {
		applyTimestamp(b, 0);
	}

	@Override
	final void applyTimestamp(Object dataObj, long modTime) throws StorageException {
		if (isDirectory())
			throw new StorageException(res.getString("IsDirectory"));
		// dataObj may be an InputStream, a ByteArrayOutputStream (as writeImage passes) or a
		// byte[]; any other type fails the cast below.
		InputStream data = dataObj instanceof InputStream ? (InputStream) dataObj
				: null;
		StorageItem parent = getParent();
		// The parent must already exist as a directory; unlike mkdir, no ancestors are created.
		if (!parent.isDirectory())
			throw new StorageException(res.getString("InvalidParent"));
		PreparedStatement ps = null;
		try {
			factory.connection.beginTransaction();
			// The two statements lay out parameters differently: update takes data 1, time 2, path
			// 3; insert takes data 1, directory flag 2, path 3, time 4.
			if (exists()) {
				ps = factory.prepareUpdateDataStatement();
				// A modTime of 0 stands for the current time.
				ps.setTimestamp(2, new Timestamp(modTime == 0 ? System.currentTimeMillis()
								: modTime));
			} else {
				ps = factory.prepareInsertWithDataStatement();
				ps.setBoolean(2, false);
				ps.setTimestamp(4, new Timestamp(modTime == 0 ? System
								.currentTimeMillis() : modTime));
			}
			if (data != null)
				ps.setBinaryStream(1, data);
			else if (dataObj instanceof ByteArrayOutputStream)
				ps.setBytes(1, ((ByteArrayOutputStream) dataObj).toByteArray());
			else
				ps.setBytes(1, (byte[]) dataObj);
			ps.setString(3, path);
			ps.executeUpdate();
			// The input stream is closed here, after the update has consumed it.
			if (data != null)
				data.close();
			factory.connection.endTransaction(true);
		} catch (IOException | SQLException e) {
			try {
				factory.connection.endTransaction(false);
			} catch (SQLException ex) {
			}
			throw new StorageException(e);
		}
	}

	@Override
	public final boolean create(boolean directory) {
		PreparedStatement ps;
		// No existence check is made; any SQLException returns false, and createTempFile relies on
		// that false to try another name.
		try {
			factory.connection.beginTransaction();
			ps = factory.prepareInsertEntryStatement();
			ps.setString(1, path);
			ps.setBoolean(2, directory);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			factory.connection.endTransaction(true);
			return true;
		} catch (SQLException e) {
			AppUtils.logError(e);
		}
		// Reached only on failure, because success returns before this point.
		try {
			factory.connection.endTransaction(false);
		} catch (SQLException ex) {
		}
		return false;
	}

	private String dirPrefix() {
		// Paths end in "/" only for the root, so the root gives "/" and "/a" gives "/a/".
		if (path.endsWith("/"))
			return path;
		return path + "/";
	}

	@Override
	final boolean isLocked() {
		try {
			PreparedStatement ps = factory.preparePathsLikeStatement();
			// Matches a lock row anywhere below this directory, e.g. "/a/%.lck" matches
			// "/a/b/c.lck". A query error counts as locked.
			ps.setString(1, dirPrefix() + "%" + ".lck");
			try (ResultSet rSet = ps.executeQuery()) {
				return rSet.next();
			}
		} catch (SQLException e) {
			AppUtils.logError(e);
		}
		return true;
	}

	@Override
	public final ArrayList<StorageItem> listChildren(StorageFilter filter,
			boolean recursive, DateSpan range) {
		ArrayList<StorageItem> output = new ArrayList<StorageItem>();
		try {
			PreparedStatement ps = range == null ? factory.preparePathsLikeStatement()
					: factory.preparePathsInRangeStatement();
			ps.setString(1, dirPrefix() + "%");
			if (range != null) {
				// The range covers whole days, from 00:00:00 on the start date to 23:59:59 on the
				// end date.
				ps.setTimestamp(2, Timestamp.valueOf(range.getStart().atStartOfDay()));
				ps.setTimestamp(3, Timestamp.valueOf(range.getEnd().atStartOfDay()
						.withHour(23).withMinute(59).withSecond(59)));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String ePath = rs.getString(1);
					StorageItem f = new DbFile(ePath, factory);
					if (filter == null || filter.test(f)) {
						// resolve rebuilds the name directly under this directory: for row
						// "/a/b/c" under "/a" it gives "/a/c", so that row is kept only when
						// recursive.
						if (recursive || resolve(f.getName()).equals(f)) {
							// The pattern "/%" used for the root also matches the root row itself,
							// which is skipped here.
							if (!f.equals(this))
								output.add(f);
						}
					}
				}
			}
		} catch (SQLException e) {
			AppUtils.logError(e);
		}
		// On a query error the error is logged and the items gathered so far are returned.
		return output;
	}

	@Override
	public final boolean hasChild(StorageFilter filter, DateSpan range) {
		try {
			PreparedStatement ps = range == null ? factory.preparePathsLikeStatement()
					: factory.preparePathsInRangeStatement();
			ps.setString(1, dirPrefix() + "%");
			if (range != null) {
				ps.setTimestamp(2, Timestamp.valueOf(range.getStart().atStartOfDay()));
				ps.setTimestamp(3, Timestamp.valueOf(range.getEnd().atStartOfDay()
						.withHour(23).withMinute(59).withSecond(59)));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String ePath = rs.getString(1);
					StorageItem f = new DbFile(ePath, factory);
					if (filter == null || filter.test(f)) {
						// Only direct children count here, and the first match ends the search.
						if (resolve(f.getName()).equals(f)) {
							if (!f.equals(this))
								return true;
						}
					}
				}
			}
		} catch (SQLException e) {
			AppUtils.logError(e);
		}
		return false;
	}

	/**
	 * Returns the modification time in milliseconds and the directory flag, or null when the row
	 * is missing or the query fails, so exists and isDirectory report false on errors.
	 */
	private Couple<Long, Boolean> queryMeta(String path) {
		try {
			PreparedStatement ps = factory.prepareModifiedAndDirStatement();
			ps.setString(1, path);
			try (ResultSet rSet = ps.executeQuery()) {
				if (rSet.next())
					return new Couple<Long, Boolean>(rSet.getTimestamp(1)
							.getTime(), rSet.getBoolean(2));
			}
		} catch (SQLException e) {
			AppUtils.logError(e);
		}
		return null;
	}

	@Override
	public final boolean exists() {
		if (queryMeta(path) != null)
			return true;
		return false;
	}

	@Override
	public final String description() {
		return path;
	}

	@Override
	public final String getName() {
		return baseName(description());
	}

	@Override
	public final StorageItem getParent() {
		// For "/a" the slash is at index 0, so the substring is "" and the constructor turns it
		// into the root "/".
		if (path.equals("/"))
			return null;
		int pos = description().lastIndexOf('/');
		if (pos < 0)
			return null;
		return new DbFile(description().substring(0, pos), factory);
	}

	@Override
	public final long lastModified() {
		Couple<Long, Boolean> meta = queryMeta(path);
		return meta != null ? meta.getFirst() : 0;
	}

	@Override
	final OutputStream getOutputStream() throws StorageException {
		// An in-memory buffer: its bytes reach the table only when passed to applyTimestamp, as
		// writeImage does.
		return new ByteArrayOutputStream();
	}

	@Override
	public final InputStream getInputStream() throws StorageException {
		try {
			PreparedStatement ps = factory.prepareDataStatement();
			ps.setString(1, path);
			// Not closed here because the returned stream reads lazily from it; the caller must
			// close the stream to release the result set.
			ResultSet rSet = ps.executeQuery();
			if (rSet.next())
				return new ResultSetInputStream(rSet.getBinaryStream(1),
						rSet);
			rSet.close();
			throw new StorageException(res.getString("NotFound"));
		} catch (SQLException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public final StorageItem resolve(String name) {
		// The name is appended as given; the constructor only trims one trailing slash.
		return new DbFile(dirPrefix() + name, factory);
	}

	// closes the result set together with the stream
	final class ResultSetInputStream extends FilterInputStream {

		private ResultSet resultSet;

		public ResultSetInputStream(InputStream in, ResultSet resultSet) {
			super(in);
			this.resultSet = resultSet;
		}

		@Override
		public final void close() throws IOException {
			// The wrapped stream is closed before the result set, and errors from closing the
			// result set are ignored.
			super.close();
			try {
				if (resultSet != null)
					resultSet.close();
			} catch (SQLException ex) {
			}
		}

	}

	@Override
	public final boolean isDirectory() {
		Couple<Long, Boolean> meta = queryMeta(path);
		if (meta != null && meta.getSecond())
			return true;
		return false;
	}

	@Override
	public final boolean mkdir() {
		try {
			if (exists())
				return false;
			StorageItem p = getParent();
			// Missing ancestors are created first, each in its own transaction, and their results
			// are not checked.
			if (p != null && !p.exists()) {
				p.mkdir();
			}
			factory.connection.beginTransaction();
			PreparedStatement ps = factory.prepareInsertWithDataStatement();
			// Directory rows carry no data.
			ps.setNull(1, Types.BLOB);
			ps.setBoolean(2, true);
			ps.setString(3, path);
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			factory.connection.endTransaction(true);
			return true;
		} catch (SQLException e) {
			try {
				factory.connection.endTransaction(false);
			} catch (SQLException ex) {
			}
			AppUtils.logError(e);
			return false;
		}
	}

	@Override
	final boolean renameTo(StorageItem target) {
		// Renames only when the target is absent and this entry exists.
		if (!target.exists()) {
			if (exists()) {
				return renamePath(target);
			}
		}
		return false;
	}

	private boolean renamePath(StorageItem f) {
		try {
			factory.connection.beginTransaction();
			PreparedStatement ps;
			if (isDirectory()) {
				// Parameters are bound as the old path, the new path, the old path and the old
				// prefix plus "%", so the pattern reaches every row below the directory.
				ps = factory.prepareReplacePathPrefixStatement();
				ps.setString(1, path);
				ps.setString(2, f.description());
				ps.setString(3, path);
				ps.setString(4, dirPrefix() + '%');
			} else {
				ps = factory.prepareRenamePathStatement();
				ps.setString(1, f.description());
				ps.setString(2, path);
			}
			ps.executeUpdate();
			// Updated only after the statement succeeds, so this object now refers to the new
			// location.
			path = f.description();
			factory.connection.endTransaction(true);
			return true;
		} catch (SQLException e) {
			try {
				factory.connection.endTransaction(false);
			} catch (SQLException ex) {
			}
			AppUtils.logError(e);
		}
		return false;
	}

	@Override
	public final void delete() {
		try {
			factory.connection.beginTransaction();
			PreparedStatement ps = factory.prepareDeleteByPathStatement();
			ps.setString(1, path);
			ps.executeUpdate();
			// Errors are logged and rolled back, not thrown.
			factory.connection.endTransaction(true);
		} catch (SQLException e) {
			try {
				factory.connection.endTransaction(false);
			} catch (SQLException ex) {
			}
			AppUtils.logError(e);
		}
	}

	@Override
	public final Image getImage() {
		try {
			ByteArrayOutputStream out = (ByteArrayOutputStream) getOutputStream();
			InputStream in;
			StorageFactory.copy(in = getInputStream(), out);
			in.close();
			out.close();
			// Any read failure, including a missing row, yields null instead of an exception.
			return Toolkit.getDefaultToolkit().createImage(out.toByteArray());
		} catch (IOException | StorageException e) {
		}
		return null;
	}

	@Override
	public final void writeImage(BufferedImage img, ImgWriter.Format format, int quality)
			throws StorageException {
		try {
			ByteArrayOutputStream out = (ByteArrayOutputStream) getOutputStream();
			ImgWriter.getInstance().write(img, out, format, -1);
			out.close();
			// The closed buffer takes the ByteArrayOutputStream branch of applyTimestamp.
			applyTimestamp(out, 0);
		} catch (IOException e) {
			throw new StorageException(e);
		}

	}

	@Override
	public final StorageItem createTempFile(String prefix, String suffix)
			throws StorageException {
		// The prefix must have at least 3 characters; a null suffix becomes ".tmp".
		if (prefix.length() < 3)
			throw new StorageException(new IllegalArgumentException(
					"Prefix string too short"));
		if (suffix == null)
			suffix = ".tmp";
		StorageItem result = null;
		do {
			// With prefix "img" in "/d" this gives a name such as "/d/img-4821.tmp", where the
			// number is a random long and may be negative.
			String entry = prefix + Long.toString(random.nextLong()) + suffix;
			result = resolve(entry);
		} while (!result.create(false));
		return result;
	}

	@Override
	public final void touch() throws StorageException {
		try {
			factory.connection.beginTransaction();
			// Only the modification time changes; no existence check is made beforehand.
			PreparedStatement ps = factory.prepareUpdateModifiedStatement();
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setString(2, path);
			ps.executeUpdate();
			factory.connection.endTransaction(true);
		} catch (SQLException e) {
			try {
				factory.connection.endTransaction(false);
			} catch (SQLException ex) {
			}
			throw new StorageException(e);
		}
	}

	@Override
	public final long length() {
		try {
			PreparedStatement ps = factory.prepareDataStatement();
			ps.setString(1, path);
			try (ResultSet rSet = ps.executeQuery()) {
				if (rSet.next()) {
					// The whole blob is loaded to measure it; directory rows with null data,
					// missing rows and query errors all give 0.
					byte[] b = rSet.getBytes(1);
					return b != null ? b.length : 0;
				}
			}
		} catch (SQLException e) {
		}
		return 0;
	}

}
