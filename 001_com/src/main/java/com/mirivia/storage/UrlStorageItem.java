/*
 * Read-only storage item addressed by a path relative to the factory's base URL. Reads open a
 * stream on that URL. Writes and getOutputStream throw StorageException; lock, mkdir, rename and
 * create report false; delete and unlock do nothing. A path that is empty or ends in "/" is a
 * directory. Listing re-reads the factory's XML index on each call and keeps the file names that
 * lie under this path.
 */
package com.mirivia.storage;

import com.mirivia.utils.DateSpan;
import com.mirivia.utils.HttpRequest;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A read-only item found at a URL. A remote directory is listed from the index that the
 * <code>ResourceRegistry</code> names beside the URL (e.g. Files.xml: &lt;file name="dir/file"/&gt; elements).
 */
public final class UrlStorageItem extends StorageItem {
    private final UrlStorageFactory factory;
    private final String path;

    UrlStorageItem(String path, UrlStorageFactory factory) {
        this.path = path;
        this.factory = factory;
    }

    @Override
    public final StorageFactory getFactory() {
        return factory;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> T read() throws StorageException {
        try {
            return (T) factory.readObject(getInputStream(), true);
        } catch (IOException | ClassNotFoundException e) {
            throw new StorageException(description(), e);
        }
    }

    @Override
    public final boolean tryLock2() throws StorageException {
        return false;
    }

    @Override
    public final void write(InputStream in) throws StorageException {
        throw new StorageException(res.getString("LockFile"));
    }

    @Override
    public final void writeBytes(byte[] bytes) throws StorageException {
        throw new StorageException(res.getString("LockFile"));
    }

    @Override
    public final ArrayList<StorageItem> listChildren(StorageFilter f, boolean all, DateSpan span) {
        ArrayList<StorageItem> result = new ArrayList<>();
        // A file path gets a "/" appended, so "docs" and "docs/" both match names beginning with
        // "docs/".
        String dir = isDirectory() ? path : path + "/";
        // The index is found by resolving the factory's label against the base URL. A null label
        // fails inside urlOf, and that failure is caught below as a RuntimeException.
        try (InputStream in = factory.urlOf(factory.getLabel()).openStream()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            NodeList files = dbf.newDocumentBuilder().parse(in).getElementsByTagName("file");
            for (int i = 0; i < files.getLength(); i++) {
                String name = ((Element) files.item(i)).getAttribute("name");
                // For dir "docs/": "docs/a.xml" is kept; "docs/sub/b.xml" is kept only when all is
                // true; "docs/" itself is excluded by the length test.
                if (name.startsWith(dir) && name.length() > dir.length() && (all || name.indexOf('/', dir.length()) < 0)) {
                    StorageItem item = factory.itemAt(name);
                    if (f == null || f.test(item)) result.add(item);
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException | RuntimeException e) {
            // no index: nothing can be listed
        }
        return result;
    }

    @Override
    public final boolean exists() {
        // Existence is tested by opening and immediately closing the stream; any failure to open
        // counts as absent.
        try (InputStream in = getInputStream()) {
            return true;
        } catch (IOException | StorageException e) {
            return false;
        }
    }

    @Override
    public final void unlock() {
    }

    @Override
    public final String description() {
        return path;
    }

    @Override
    public final String getName() {
        return baseName(path);
    }

    @Override
    public final StorageItem getParent() {
        // Searching from length-2 skips a trailing slash: "a/b/" gives "a/", "a/b/c" gives "a/b/",
        // and "a" or "" gives null.
        int pos = path.lastIndexOf('/', path.length() - 2);
        return pos < 0 ? null : factory.itemAt(path.substring(0, pos + 1));
    }

    @Override
    public final long lastModified() {
        // Leading slashes are stripped, as in urlOf, so the path stays relative to the base URL;
        // an I/O failure yields 0.
        try (HttpRequest request = new HttpRequest(factory.getBase(), path.replaceFirst("^/+", ""))) {
            return request.getLastModified();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public final InputStream getInputStream() throws StorageException {
        try {
            return factory.urlOf(path).openStream();
        } catch (FileNotFoundException e) {
            throw new StorageNotFoundException(e);
        } catch (IOException e) {
            throw new StorageException(description(), e);
        }
    }

    @Override
    final OutputStream getOutputStream() throws StorageException {
        throw new StorageException(res.getString("LockFile"));
    }

    @Override
    public final StorageItem resolve(String extrapath) {
        // Adds a separator only when needed: "a" and "b" give "a/b", "a/" and "b" give "a/b", ""
        // and "b" give "b".
        return factory.itemAt(path.isEmpty() || path.endsWith("/") ? path + extrapath : path + "/" + extrapath);
    }

    @Override
    public final boolean isDirectory() {
        return path.isEmpty() || path.endsWith("/");
    }

    @Override
    public final boolean mkdir() {
        return false;
    }

    @Override
    final boolean renameTo(StorageItem dest) {
        return false;
    }

    @Override
    public final void delete() {
    }

    @Override
    public final Image getImage() {
        try {
            // A malformed URL yields null instead of an image.
            return Toolkit.getDefaultToolkit().createImage(factory.urlOf(path));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final boolean create(boolean isdir) {
        return false;
    }
}
