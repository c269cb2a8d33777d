/*
 * Backs a storage item with a java.io.File and maps each storage operation onto the file system:
 * reads and writes use file streams, listing walks directories with NIO directory streams, and
 * deserialization goes through the owning factory's load. Exclusive access uses a sibling file
 * named after this one plus ".lck", locked through a RandomAccessFile channel; tryLock2 fills the
 * lock fields and unlock clears them, so unlock only acts on the same instance after a successful
 * tryLock2. Child, parent and temporary items are new instances sharing this item's factory, and a
 * successful renameTo repoints this instance at the new file.
 */
package com.mirivia.storage;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.ImgWriter;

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
import java.util.ArrayList;

import javax.swing.filechooser.FileSystemView;

/**
 * This class is a file implementation of a StorageFile.
 *
 * @see StorageFile
 */
public final class FileStorageItem extends StorageFile {
    /**
     * Matches items by name suffix alone; hasContent uses it to treat lock files as content.
     */
    private static final StorageFileFilter lockFileFilter = new StorageFileFilter((StorageFile fi) -> {
        return fi.getName().endsWith(".lck");
    });

    /**
     * The file which contains the storage data.
     */
    private File file;

    /**
     * The lock file beside the storage file.
     */
    private File lockFile;
    
    /**
     * The owning factory.
     */
    private FileStorageFactory factory;
    
    /**
     * Held open while the lock is held, because closing the channel releases the lock.
     */
    private RandomAccessFile lockAccessFile = null;

    /**
     * A file lock.
     */
    private FileLock fileLock = null;

    /**
     * Constructs a storage file instance
     * which contains the given path.
     * 
     * @param pathname The name of the file.
     * @param factory A file storage factory.
     */
    FileStorageItem(String pathname, FileStorageFactory factory) {
        this.factory = factory;
        // A null path leaves the file null; an empty path selects the platform file system view's
        // default directory.
        if (pathname == null) {
            file = null;
        } else if (pathname.isEmpty()) {
            FileSystemView view = FileSystemView.getFileSystemView();
            file = view.getDefaultDirectory();
        } else {
            file = new File(pathname);
        }
    }

    @Override
    int getMode() {
        // The mode comes from the factory and is shared by every item it created.
        return factory.mode;
    }

    @Override
    public StorageFactory getFactory() {
        return factory;
    }

    @Override
    public <T> T readObject() throws StorageException {
        try {
            FileInputStream input = new FileInputStream(file);
            // The caller's type parameter decides the cast, so a type mismatch surfaces as
            // ClassCastException where the result is assigned.
            return (T)factory.load(input, true);
        } catch (FileNotFoundException x) {
            // A missing file is reported as ItemNotFoundException so callers can tell it apart
            // from other read failures.
            throw new ItemNotFoundException(x);
        } catch (IOException | ClassNotFoundException x) {
            throw new StorageException(x);
        }
    }

    @Override
    public boolean tryLock2() throws StorageException {
        try {
            // Returns true at once when this instance already holds a valid lock, so repeated
            // calls do not reopen the lock file.
            if (fileLock == null || !fileLock.isValid()) {
                lockFile = new File(file.getPath() + ".lck");
                lockAccessFile = new RandomAccessFile(lockFile, "rw");
                try {
                    // tryLock returns null when another process holds the lock, and throws
                    // OverlappingFileLockException when this JVM already holds it through another
                    // channel.
                    fileLock = lockAccessFile.getChannel().tryLock();
                } catch (OverlappingFileLockException x) {
                    fileLock = null;
                    lockAccessFile.close();
                    return false;
                } catch (IOException x) {
                    lockAccessFile.close();
                    throw x;
                }
                // In both failure cases the RandomAccessFile is closed before returning false.
                if (fileLock != null) {
                    return true;
                } else {
                    lockAccessFile.close();
                    return false;
                }            
            } else {
                return true; 
            }
        } catch (IOException x) {
            throw new StorageException(x);
        }
    }

    @Override
    public void unlock() {
        try {
            // Does nothing unless a valid lock is held; release, then close, then delete the lock
            // file, with IOException ignored.
            if ((fileLock != null) && (fileLock.isValid())) {
                fileLock.release();
                lockAccessFile.close();
                lockFile.delete();
            }
        } catch (IOException x) { }
    }

    @Override
    void applyLastModified(Object input, long lastModified)
    throws StorageException {
        // Zero means no timestamp, so the file keeps its current modification time; the input
        // argument is not used.
        if (lastModified != 0) {
            file.setLastModified(lastModified);
        }
    }

    @Override
    public void writeStream(InputStream x) throws StorageException {
        // The output stream truncates any existing content; try-with-resources closes it even when
        // copying fails.
        try(FileOutputStream output =(FileOutputStream) getOutputStream()) {
            StorageFactory.copy(x, output);
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        }
    }
    
    @Override
    public void writeBytes(byte[] bs) throws StorageException {
        try(FileOutputStream output = (FileOutputStream)getOutputStream()) {
            output.write(bs);
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        }
    }

    /**
     * True when some non-hidden child directory itself has content, or when a ".lck" file lies
     * directly inside; ordinary files do not count. Example: A holding only B, which holds x.lck,
     * gives true for B and so for A.
     */
    @Override
    boolean hasContent() {
        if (listChildren(null, false, null).stream().anyMatch((item) -> {
            return item.isDirectory() && item.hasContent();
        })) { return true; }

        // A directory holding lock files counts as having content.
        ArrayList<StorageFile> list = listChildren(lockFileFilter, false, null);
        if (!list.isEmpty()) { return true; }

        return false;
    }

    @Override
    public ArrayList<StorageFile> listChildren(StorageFileFilter resolver,
            boolean recursive, DateSpan span) {
        ArrayList<StorageFile> list = new ArrayList<StorageFile>();
        try(DirectoryStream<Path> files =
                Files.newDirectoryStream(file.toPath())) {

            for(Path fi: files) {
                // Hidden entries are skipped entirely, including in recursion.
                if (!Files.isHidden(fi)) {
                    StorageFile item =
                    new FileStorageItem(fi.toString(), factory);
                    // A null filter or null span accepts every item; the span is tested against
                    // the date part of the last modification time.
                    if ((resolver == null || resolver.matches(item)) &&
                        (span == null || span.contains(item.getLastModifiedDateTime().toLocalDate()))) {
                        list.add(item);
                    }
                    // Recursion descends into every subdirectory whether or not the directory
                    // itself matched, adding its matches after it.
                    if (recursive && item.isDirectory()) {
                        list.addAll(item.listChildren(resolver,
                            recursive, span));
                    }
                }
            }
        } catch(IOException x) {
            
        }
        // An IOException, such as listing a non-directory, is swallowed, so the result is empty or
        // holds whatever was gathered before the failure.
        return list;
    }

    @Override
    public boolean hasChild(StorageFileFilter resolver, DateSpan span) {
        // Uses the same tests as one non-recursive level of listChildren, but stops at the first
        // match.
        try(DirectoryStream<Path> files =
            Files.newDirectoryStream(file.toPath())) {
            for(Path fi: files) {
                if (!Files.isHidden(fi)) {
                    StorageFile item =
                    new FileStorageItem(fi.toString(), factory);
                    if ((resolver == null || resolver.matches(item)) &&
                        (span == null || span.contains(item.getLastModifiedDateTime().toLocalDate()))) {
                        return true;
                    }
                }
            }
        } catch(IOException x) {
            
        }
        return false;
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String description() {
        try {
            // Returns null when the canonical path cannot be resolved.
            return file.getCanonicalPath();
        } catch (IOException x) {
        }
        return null;
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    OutputStream getOutputStream()
    throws StorageException {
        try {
            // FileOutputStream creates or truncates the file; a missing parent directory raises
            // StorageException.
            return new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            throw new StorageException(ex);
        }
    }
    
    @Override
    public InputStream getInputStream()
    throws StorageException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new StorageException(ex);
        }
    }

    @Override
    public StorageFile resolve(String name) {
        // The name is resolved against this item's file as the parent directory.
        File sub = new File(file, name);
        return new FileStorageItem(sub.getPath(), factory);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    final File getFile() {
        return file;
    }

    @Override
    public StorageFile getParent() {
        // For a path with no parent, getParent returns null, which gives an item with a null file.
        return new FileStorageItem(
            file.getParent(), factory);
    }

    @Override
    public boolean mkdir() {
        // mkdirs also creates missing parent directories, unlike create(true).
        return file.mkdirs();
    }
    
    @Override
    public boolean create(boolean isDirectory) {
        if (isDirectory) {
            // mkdir needs the parent to exist; createNewFile returns false when the file exists,
            // and an IOException also yields false.
            return file.mkdir();
        }
        try {
            return file.createNewFile();
        } catch (IOException ex) {
        }
        return false;
    }

    @Override
    boolean renameTo(StorageFile item) {
        File nfile = ((FileStorageItem)item).file;
        // The target must be a FileStorageItem; on success this instance takes over the new file.
        if (file.renameTo(nfile)) {
            file = nfile;
            return true;
        }
        return false;
    }

    @Override
    public void delete() {
        file.delete();
    }

    @Override
    public Image getImage() {
        if (file.exists()) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            // The image is loaded by the toolkit from the canonical path.
            return tk.createImage(description());
        }
        return null;
    }

    @Override
    public void writeImage(BufferedImage stream, ImgWriter.Format format, int quality)
    throws StorageException {
        try {
            // The quality argument is not used; the writer's default applies.
            ImgWriter.getInstance().write(stream, file, format, -1);
        } catch (IOException x) {
            throw new StorageException(x);
        }
    }

    @Override
    public StorageFile createTempItem(String prefix, String suffix)
    throws StorageException {
        try {
            File f = File.createTempFile(prefix, suffix, file);
            // The empty-path constructor is used only to get an instance, and its
            // default-directory file is replaced at once by the temporary file.
            StorageFile item = new FileStorageItem("", factory);
            ((FileStorageItem)item).file = f;
            return item;
        } catch (IOException ioe) {
            throw new StorageException(ioe);
        }
    }

    @Override
    public boolean equals(Object ob) {
        if (ob == null || !(ob instanceof FileStorageItem)) {
            return false;
        }
        
        // Equality depends only on the wrapped file's abstract path, so items from different
        // factories with the same path are equal.
        return file.equals(((FileStorageItem)ob).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public void touch()
    throws StorageException {
        if (file.exists()) {
            // An existing file gets the current time; a missing one is created empty, and if that
            // fails the item stays absent without an exception.
            file.setLastModified(System.currentTimeMillis());
        } else {
            this.create(false);
        }
    }

    @Override
    public long length() {
        // File.length returns 0 for a missing file.
        return file.length();
    }
}
