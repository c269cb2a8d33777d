package com.mirivia.storage;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ImgWriter;
import com.mirivia.utils.ResourceHandler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 *
 * Models a generic item of the storage system hierarchy.
 */
public abstract class StorageItem {
    /**
     * The <code>ResourceBundle</code> of the class
     */
    static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

    /**
     * Returns the last component of the specified pathname string, ignoring
     * a trailing slash.
     *
     * @param s
     * @return A partial pathname
     */
    public static String baseName(String s) {
        // Only '/' separates components. For example, "a/b/" gives "b", "a/b" gives "b", "b" gives
        // "b" and "/" gives "".
        int ix = s.lastIndexOf('/');
        if (ix < 0) {
            return s;
        } else {
            if (ix == s.length() - 1) {
                String s1 = s.substring(0, ix);
                ix = s1.lastIndexOf('/');
                s = s1;
            }
            return s.substring(ix + 1);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Returns the item whose description is this item's description
     * followed by the given name.
     *
     * @param name
     * @return the resulting item
     */
    public final StorageItem child(String name) {
        // No separator is added: for "doc", child("~1") is the sibling "doc~1", which is how
        // backup names are formed.
        return getFactory().itemAt(description() + name);
    }

    /**
     * Gets the factory of the StorageItem
     *
     * @return a <code>StorageFactory</code> object
     */
    public abstract StorageFactory getFactory();

    /**
     *
     * @param <T>
     * @return An <code>Object</code>
     * @throws StorageException
     */
    public abstract <T> T read() throws StorageException;

    /**
     * Locks the <code>StorageItem</code>
     *
     * @return true if the file has been locked
     * @throws StorageException
     */
    public abstract boolean tryLock2() throws StorageException;

    /**
     * Writes an <code>InputStream</code> in the <code>StorageItem</code>
     *
     * @param in
     * @throws StorageException
     */
    public abstract void write(InputStream in) throws StorageException;

    /**
     * Writes an array of bytes in the <code>StorageItem</code>
     *
     * @param bytes
     * @throws StorageException
     */
    public abstract void writeBytes(byte[] bytes) throws StorageException;

    /**
     * Gets the list of children of the <code>StorageItem</code>
     *
     * @param f A given file Filter
     * @param all whether the children of subdirectories are listed too
     * @param span A range of dates
     * @return
     */
    public abstract ArrayList<StorageItem> listChildren(StorageFilter f, boolean all, DateSpan span);

    /**
     *
     * @return true if the item exists
     */
    public abstract boolean exists();

    /**
     * Unlocks the <code>StorageItem</code>
     */
    public abstract void unlock();

    /**
     *
     * @return A <code>String</code> containing a description of the item
     */
    public abstract String description();

    /**
     *
     * @return The base name (i.e., the last component of the pathname
     * representation) of the <code>StorageItem</code>
     */
    public abstract String getName();

    /**
     *
     * @return The parent <code>StorageItem<code/>
     */
    public abstract StorageItem getParent();

    /**
     *
     * @return A <code>long</code> corresponding the time the
     * <code>StorageItem</code> was last modified
     */
    public abstract long lastModified();

    /**
     *
     * @return an <code>InputStream</code> of the <code>StorageItem</code>
     * @throws StorageException
     */
    public abstract InputStream getInputStream() throws StorageException;

    /**
     *
     * @return an <code>OutPutStream</code> associated with the
     * <code>StorageItem</code>
     * @throws StorageException
     */
    abstract OutputStream getOutputStream() throws StorageException;

    /**
     *
     * @param extrapath
     * @return
     */
    public abstract StorageItem resolve(String extrapath);

    /**
     *
     * @return True if the <code>StorageItem</code> is a directory
     */
    public abstract boolean isDirectory();

    public abstract boolean mkdir();

    /**
     *
     * @param dest the new pathname
     * @return true if renaming was successful
     */
    abstract boolean renameTo(StorageItem dest);

    /**
     * Deletes the <code>StorageItem</code>
     */
    public abstract void delete();

    /**
     *
     * @return A <code>java.awt.Image<code/> contained in this abstract
     * pathname
     */
    public abstract Image getImage();

    /**
     * Creates the file or directory denoted by this abstract pathname
     *
     * @param isdir A boolean representing if the file is a directory
     * @return A boolean representing if the file was created successfully
     */
    public abstract boolean create(boolean isdir);

    /**
     *
     * @param folder
     * @return
     */
    public final String relativePath(StorageItem folder) {
        // This assumes this item lies under folder and skips the one separator after it. For
        // folder "/a" and item "/a/b\c" the result is "b/c". An item not longer than folder gives
        // "".
        if (this.description().length() <= folder.description().length()) {
            return "";
        }
        String desc;
        return (desc = this.description().substring(folder.description().length() + 1)).replaceAll("\\\\", "/");
    }
    private boolean writable = true;

    /**
     * Checks if the file is writable
     *
     * @return true if the file is writable
     */
    public final boolean isWritable() {
        if (getFactory().isWritable() && writable) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the <code>StorageItem</code> as writable or not depending on the
     * value of the boolean value
     *
     * @param writable
     */
    public final void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * Default timestamp hook: it does nothing.
     */
    void applyTimestamp(Object sOut, long l) throws StorageException {
    }

    /**
     * -1 makes writeObject skip backups.
     */
    int getMaxBackups() {
        return -1;
    }

    /**
     * By default every item counts as locked, so moveTo refuses directories of subclasses that
     * keep this.
     */
    boolean isLocked() {
        return true;
    }

    /**
     * Lists all children
     *
     * @return an <code>ArrayList</code> of children
     */
    public final ArrayList<StorageItem> listDirectChildren() {
        return listChildren(getFactory().defaultFilter, false, null);
    }

    /**
     * Lists all children, always including those of subdirectories
     *
     * @param withSubdirs
     * @return an <code>ArrayList</code> of children including subdirectories
     */
    public final ArrayList<StorageItem> listAll(boolean withSubdirs) {
        ArrayList<StorageItem> result = listChildren(getFactory().defaultFilter, true, null);
        return result;
    }

    /**
     * Copies the contents of the <code>src</code> item into this
     * <code>StorageItem</code>
     *
     * @param src The source item
     * @param b boolean b
     * @throws StorageException
     */
    public final void copyTo(StorageItem src, boolean b) throws StorageException {
        // Nothing is copied, and nothing is reported, when this item is not writable.
        if (!isWritable()) {
            return;
        }
        StorageFactory.InputPipe wrappedIn = null;
        StorageFactory.OutputPipe wrappedOut = null;
        OutputStream sOut = getOutputStream();
        try {
            InputStream sIn = src.getInputStream();
            wrappedIn = src.getFactory().new InputPipe(sIn, true);
            wrappedOut = getFactory().new OutputPipe(sOut, true);
            StorageFactory.copy(wrappedIn.bufferedIn, wrappedOut.getOutput());
        } catch (IOException ex) {
            throw new StorageException(src.description(), ex);
        } finally {
            // Errors while closing are ignored, so the copy still counts as done.
            try {
                if (wrappedIn != null) {
                    wrappedIn.bufferedIn.close();
                }
                if (wrappedOut != null) {
                    wrappedOut.finish(true);
                }
            } catch (IOException ex) {
            }
        }
        applyTimestamp(sOut, 0);
    }

    /**
     *
     * @param dest The target of the move-to operation
     * @throws StorageException
     */
    public final void moveTo(StorageItem dest) throws StorageException {
        // Directories are not locked themselves. They may not move while any lock file lies inside
        // them.
        if (isDirectory()) {
            if (isLocked()) {
                throw new StorageException(res.getString("LockFile"));
            }
            if (!renameTo(dest)) {
                throw new StorageException(res.getString("File_exist"));
            }
            return;
        }
        try {
            // unlock runs after the rename too. The lock file recorded by tryLock2 keeps its old
            // path and is the one deleted.
            if (tryLock2()) {
                if (!renameTo(dest)) {
                    throw new StorageException(res.getString("File_exist"));
                }
                return;
            } else {
                throw new StorageException(res.getString("LockFile"));
            }
        } finally {
            unlock();
        }
    }

    /**
     * Renames this item to a backup name and, if needed, deletes the oldest
     * of the backup files
     *
     * @param max The maximum number of backups
     * @return the backup <code>StorageItem</code> this item was renamed to,
     * or null if this item does not exist
     */
    public final StorageItem rotateBackups(int max) {
        // Backups are named description + "~1" … "~max", and the first free slot is taken. For max
        // 3 with "~1" and "~2" present, the item becomes "~3". When all slots are full, the one
        // with the oldest lastModified is deleted and reused. A max of 0 or less keeps a single
        // "~" backup. The rename is done on a fresh item so that this object keeps its path.
        StorageItem oldest = null, si = null, item = getFactory().itemAt(description());
        if (item.exists()) {
            if (max > 0) {
                int i = 1;
                for (; i <= max; i++) {
                    si = item.child("~" + i);
                    if (!si.exists()) {
                        break;
                    }
                    if (oldest == null || oldest.lastModified() > si.lastModified()) {
                        oldest = si;
                    }
                }
                if (i > max) {
                    si = oldest;
                    oldest.delete();
                }
            } else {
                si = item.child("~");
                if (si.exists()) {
                    si.delete();
                }
            }
            // The rename result is not checked, and si is returned either way.
            item.renameTo(si);
            return si;
        }
        return null;
    }

    /**
     * Writes an object into this <code>StorageItem</code>
     *
     * @param obj
     * @throws StorageException
     */
    public final void writeObject(Object obj) throws StorageException {
        if (!isWritable()) {
            return;
        }
        StorageItem backup = null, self = this;
        int maxBackups = self.getMaxBackups();
        // A negative maxBackups disables backups. A max of 0 still keeps one "~" backup.
        if (maxBackups >= 0) {
            backup = self.rotateBackups(maxBackups);
        }
        try {
            OutputStream sOut = self.getOutputStream();
            self.getFactory().writeObject(obj, sOut, true);
            self.applyTimestamp(sOut, 0);
        } catch (StorageException ex) {
            // On a failed write the partial item is removed and the backup renamed back. Only
            // StorageException is handled this way.
            if (backup != null) {
                if (self.exists()) {
                    self.delete();
                }
                backup.renameTo(self);
            }
            throw ex;
        }
    }

    /**
     *
     * @return false if the item exists and the user does not confirm
     * overwriting it, true otherwise
     */
    public final boolean confirmOverwrite() {
        if (this.exists()) {
            String message = MessageFormat.format(res.getString("Il_documento_0_esiste"), description());
            if (!AppFrame.getInstance().askOkCancel(message, ResourceHandler.String.FILE_EXISTS.toString())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object it) {
        if (it != null && it instanceof StorageItem) {
            return this.description().equals(((StorageItem) it).description());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This hash is consistent with equals, which compares descriptions.
        int hash = 3;
        return 53 * hash + (this.description() != null ? this.description().hashCode() : 0);
    }

    /**
     * Sets the time of last modification to now, creating the item if it
     * does not exist
     *
     * @throws StorageException
     */
    public void touch() throws StorageException {
        if (!exists()) {
            create(false);
        }
    }

    /**
     *
     * @return the length in bytes of the content of this item, 0 if it
     * cannot be read
     */
    public long length() {
        // The whole content is read to count it. An unreadable item reports 0, the same as an
        // empty one.
        long n = 0;
        try (InputStream in = getInputStream()) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) >= 0) {
                n += len;
            }
        } catch (IOException | StorageException e) {
            return 0;
        }
        return n;
    }

    /**
     * Writes an image into this item
     *
     * @param img the image
     * @param format the image format
     * @param quality not used; the writer's default applies
     * @throws StorageException
     */
    public void writeImage(BufferedImage img, ImgWriter.Format format, int quality) throws StorageException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImgWriter.write(img, out, format, -1);
            writeBytes(out.toByteArray());
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    private static final SecureRandom random = new SecureRandom();

    /**
     * Creates a new empty item with a unique name in this directory
     *
     * @param prefix the prefix of the name
     * @param suffix the suffix of the name, ".tmp" if null
     * @return the new item
     * @throws StorageException
     */
    public StorageItem createTempFile(String prefix, String suffix) throws StorageException {
        if (suffix == null) {
            suffix = ".tmp";
        }
        StorageItem result;
        // A new random name is tried each time create reports failure, such as when the name is
        // taken.
        do {
            result = resolve(prefix + Long.toString(random.nextLong()) + suffix);
        } while (!result.create(false));
        return result;
    }

    /**
     *
     * @param f A given file Filter
     * @param span A range of dates
     * @return true if this item has a direct child that matches the filter
     * and was modified in the span
     */
    public boolean hasChild(StorageFilter f, DateSpan span) {
        return !listChildren(f, false, span).isEmpty();
    }

    /**
     * Copies the content of this item to the given stream and closes it
     *
     * @param out the stream
     * @throws StorageException
     */
    public final void writeTo(OutputStream out) throws StorageException {
        writeTo(out, true);
    }

    /**
     * Copies the content of this item to the given stream
     *
     * @param out the stream
     * @param close whether the stream is closed afterwards
     * @throws StorageException
     */
    public final void writeTo(OutputStream out, boolean close) throws StorageException {
        try (InputStream in = getInputStream()) {
            StorageFactory.copy(in, out);
            if (close) {
                out.close();
            }
        } catch (IOException e) {
            throw new StorageException(description(), e);
        }
    }

    /**
     * Gets the newest of the backups made by {@link #rotateBackups(int)}
     *
     * @param max The maximum number of backups
     * @return the newest backup, or null if there is none
     */
    public final StorageItem getBackup(int max) {
        // This mirrors the naming of rotateBackups. With several slots the newest is chosen by
        // lastModified.
        if (max <= 0) {
            StorageItem si = child("~");
            return si.exists() ? si : null;
        }
        StorageItem newest = null;
        for (int i = 1; i <= max; i++) {
            StorageItem si = child("~" + i);
            if (si.exists() && (newest == null || newest.lastModified() < si.lastModified())) {
                newest = si;
            }
        }
        return newest;
    }

    /**
     * Makes a backup of this item, deleting the oldest backup if needed
     *
     * @param copy true to keep this item, copying its content into the
     * backup; false to rename it
     * @param max The maximum number of backups
     * @return the backup, or null if this item does not exist
     * @throws StorageException
     */
    public final StorageItem backup(boolean copy, int max) throws StorageException {
        // After rotation this path is free. With copy set, the content is written back from the
        // backup so the item stays in place.
        StorageItem si = rotateBackups(max);
        if (copy && si != null) {
            try (InputStream in = si.getInputStream()) {
                write(in);
            } catch (IOException e) {
                throw new StorageException(description(), e);
            }
        }
        return si;
    }

    /**
     * Copies into this directory the content of another directory, keeping
     * the relative paths of its items
     *
     * @param src the directory to copy from
     * @param f A given file Filter of the items copied, null for all
     * @param span the range of dates of the items copied, null for all
     * @param overwrite whether the items that exist already are replaced
     * @throws StorageException if src is not a directory or an item cannot
     * be copied
     */
    public final void loadImages(StorageItem src, StorageFilter f, DateSpan span, boolean overwrite) throws StorageException {
        if (!src.isDirectory()) {
            throw new StorageNotFoundException(src.description());
        }
        // The listing is recursive and relative to src, so the tree shape is kept. Parents are
        // made before each file because directories may be filtered out of the listing.
        for (StorageItem item : src.listChildren(f, true, span)) {
            StorageItem dest = resolve(item.relativePath(src));
            if (item.isDirectory()) {
                dest.mkdir();
            } else if (overwrite || !dest.exists()) {
                dest.getParent().mkdir();
                try (InputStream in = item.getInputStream()) {
                    dest.write(in);
                } catch (IOException e) {
                    throw new StorageException(item.description(), e);
                }
            }
        }
    }

    /**
     * Deletes the children of this directory that match the filter, with
     * their content
     *
     * @param f A given file Filter, null for all
     */
    public final void clear(StorageFilter f) {
        // Subdirectories are emptied first, with no filter, because for files a directory must be
        // empty to be deleted.
        for (StorageItem item : listChildren(f, false, null)) {
            if (item.isDirectory()) {
                item.clear(null);
            }
            item.delete();
        }
    }
}
