package com.mirivia.storage;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ImgWriter;

import javax.swing.filechooser.FileSystemView;

/**
 * An item backed by a java.io.File. Locks are held on a sibling file named after this one with
 * ".lck" appended.
 */
public final class FileItem extends StorageItem {
    private FileStorageFactory factory;
    private RandomAccessFile lockAccessFile = null;
    private FileLock fileLock = null;
    private File file;
    private File lockFile;

    /**
     * Constructs a <code>FileItem</code> for the given pathname. A null path
     * gives no file, an empty path the default directory of the file system view.
     */
    FileItem(String path, FileStorageFactory factory) {
        this.factory = factory;
        // A null path leaves file null, and almost every method dereferences it. createTempFile
        // relies on this and sets file right after construction.
        if (path == null) file =null;
        else if (path.isEmpty()) {
            file = FileSystemView.getFileSystemView().getDefaultDirectory();
        } else {
            file = new File(path);
        }
    }

    @Override
    final int getMaxBackups() {
        return factory.maxBackups;
    }

    @Override
    public final StorageFactory getFactory() {
        return factory;
    }

    /**
     * can throw StorageNotFoundException, StorageException
     */
    @Override
    public final <T> T read() throws StorageException {
        try {
            FileInputStream fin = new FileInputStream(file);
            return (T) factory.readObject(fin, true);
        } catch (FileNotFoundException e) {
            throw new StorageNotFoundException(e);
        }
        catch (IOException | ClassNotFoundException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Locks a file
     * @return a boolean representing the status of the lock
     * @throws StorageException for an IOException
     */
    @Override
    public final boolean tryLock2() throws StorageException {
        try {
            // A lock this item still holds is reused, so a repeated call returns true without
            // opening the lock file again.
            if (fileLock == null || !fileLock.isValid()) {
                lockFile = new File(file.getPath() + ".lck");
                lockAccessFile = new RandomAccessFile(lockFile, "rw");
                try {
                    // tryLock gives null when another process holds the lock. It throws
                    // OverlappingFileLockException when this JVM already holds it, for instance
                    // through another FileItem for the same path. Both cases close the access file
                    // and report false, so no handle stays open.
                    fileLock = lockAccessFile.getChannel().tryLock();
                } catch (OverlappingFileLockException e) {
                    fileLock = null;
                    lockAccessFile.close();
                    return false;
                } catch (IOException e) {
                    lockAccessFile.close();
                    throw e;
                }
                if (fileLock == null) lockAccessFile.close();
                return fileLock != null;
            }
            else return true;
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public final void unlock() {
        try {
            if (fileLock != null && fileLock.isValid()) {
                fileLock.release();
                lockAccessFile.close();
                // The lock is released and its file closed before the delete. Errors are
                // swallowed, so unlock never throws.
                lockFile.delete();
            }
        } catch (IOException e) {
        }
    }

    @Override
    final void applyTimestamp(Object sOut, long l) throws StorageException {
        // A timestamp of 0 keeps the time the file system set on the write. sOut is not used here.
        if (l != 0) file.setLastModified(l);
    }

    @Override
    public final void write(InputStream in) throws StorageException {
        // getOutputStream here always returns a FileOutputStream, so the cast holds. Opening it
        // truncates any existing content.
        try (FileOutputStream out = (FileOutputStream) getOutputStream()){
            StorageFactory.copy(in, out);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public final void writeBytes(byte[] bytes) throws StorageException {
        try (FileOutputStream out = (FileOutputStream) getOutputStream()){
            out.write(bytes);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     *
     * @return true if this item or a subdirectory contains a lock file
     */
    @Override
    final boolean isLocked() {
        // This recurses through every subdirectory and is true if a ".lck" file lies at any depth
        // below this item.
        if (listChildren(null, false, null).stream()
                .anyMatch(s -> {
                    if (s.isDirectory() && s.isLocked()) return true;
                    return false;
                })) {
            return true;
        }
        if (!listChildren(lockFileFilter, false, null).isEmpty())
            return true;
        return false;
    }

    /**
     * Only the name suffix is checked, so any file ending in ".lck" counts, not just those made by
     * tryLock2.
     */
    private static final StorageFilter lockFileFilter = new StorageFilter(s -> {
        if (s.getName().endsWith(".lck")) return true;
        return false;
    });

    @Override
    public final ArrayList<StorageItem> listChildren(StorageFilter f, boolean all, DateSpan span) {
        ArrayList<StorageItem> result = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(file.toPath())) {
            for (Path p : ds) {
                // Hidden entries are left out of the result and are not descended into.
                if (Files.isHidden(p)) continue;
                StorageItem item = new FileItem(p.toString(), factory);
                if (f == null || f.test(item)) {
                    if (span != null) {
                        // The span is compared by local date in the system default zone. A file
                        // modified at 23:30 UTC can therefore fall on the next day in zones east
                        // of UTC.
                        if (span.contains(Instant.ofEpochMilli(item.lastModified()).atZone(ZoneId.systemDefault()).toLocalDateTime().toLocalDate())) {
                            result.add(item);
                        }
                    }
                    else result.add(item);
                }
                // Directories are descended into whether or not they passed the filter and span,
                // so matching items inside non-matching directories are still listed.
                if (all && item.isDirectory())
                    result.addAll(item.listChildren(f, all, span));
            }
        } catch (IOException ex) {
        }
        return result;
    }

    @Override
    public final boolean exists() {
        return file.exists();
    }

    /**
     *
     * @return A pathname string
     */
    @Override
    public final String description() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // This gives null when the canonical path cannot be computed.
            return null;
        }
    }

    /**
     *
     * @return A Long value representing the time the file was last modified,
     * measured in milliseconds since the epoch
     */
    @Override
    public final long lastModified() {
        return file.lastModified();
    }

    /**
     *
     * @return The name of the file denoted by this abstract pathname
     */
    @Override
    public final String getName() {
        return file.getName();
    }

    /**
     *
     * @return an OutputStream
     * @throws StorageException for FileNotFoundException
     */
    @Override
    final OutputStream getOutputStream() throws StorageException {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            throw new StorageException(ex);
        }
    }

    @Override
    public final InputStream getInputStream() throws StorageException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new StorageException(ex);
        }
    }

    /**
     * Creates a new file instance by converting the given pathname string
     * into an abstract pathname.
     */
    @Override
    public final StorageItem resolve(String extrapath) {
        // extrapath is resolved inside this file as a directory. child instead appends to the
        // description without a separator.
        return new FileItem(new File(file, extrapath).getPath(), factory);
    }

    /**
     *
     * @return A boolean value representing if the file is a directory
     */
    @Override
    public final boolean isDirectory() {
        return file.isDirectory();
    }

    final File getFile() {
        return file;
    }

    @Override
    public final StorageItem getParent() {
        // For a root, getParent gives null, which produces an item with no file.
        return new FileItem(file.getParent(), factory);
    }

    @Override
    public final boolean mkdir() {
        // mkdirs also creates missing parents, unlike create(true), which uses mkdir.
        return file.mkdirs();
    }

    /**
     * Creates the file denoted by this abstract
     * pathname
     *
     * @param isdir true if a directory, false otherwise
     * @return A boolean value representing if the file was created successfully
     */
    @Override
    public final boolean create(boolean isdir) {
        if (isdir)
            return file.mkdir();
        else {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    final boolean renameTo(StorageItem dest) {
        File destFile = ((FileItem) dest).file;
        // This item is repointed to dest only when the rename succeeds.
        if (file.renameTo(destFile)) {
            file = destFile;
            return true;
        }
        return false;
    }

    /**
     * Deletes the file or directory denoted by this abstract pathname. If this pathname denotes a directory, then the directory must be empty in order to be deleted.
     */
    @Override
    public final void delete() {
        file.delete();
    }

    @Override
    public final Image getImage() {
        return exists()? Toolkit.getDefaultToolkit().createImage(description()): null;
    }

    @Override
    public final boolean equals(Object it) {
        if (it != null && it instanceof FileItem) {
            // This compares abstract paths, not canonical ones, so "a/../b" and "b" differ here.
            // StorageItem.equals compares descriptions instead.
            return file.equals(((FileItem) it).file);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return file.hashCode();
    }

    @Override
    public final void writeImage(BufferedImage img, ImgWriter.Format format, int quality) throws StorageException {
        try {
            // The quality argument is not used; the writer's default applies.
            ImgWriter.write(img, file, format, -1);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Creates an empty file with a unique name in this directory, or in the
     * default temporary directory if this item has no path
     */
    @Override
    public final StorageItem createTempFile(String prefix, String suffix) throws StorageException {
        try {
            FileItem item = new FileItem(null, factory);
            // With file null, File.createTempFile uses the system temporary directory. The prefix
            // must be at least three characters, and a null suffix becomes ".tmp".
            item.file = File.createTempFile(prefix, suffix, file);
            return item;
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public final void touch() throws StorageException {
        // A missing file is created empty, keeping the creation time.
        if (file.exists()) file.setLastModified(System.currentTimeMillis());
        else create(false);
    }

    @Override
    public final long length() {
        return file.length();
    }
}
