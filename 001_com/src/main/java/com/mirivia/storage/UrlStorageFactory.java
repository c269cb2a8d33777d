package com.mirivia.storage;

import com.mirivia.crypto.DesCipher;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A read-only factory of the items found under a URL registered in the
 * <code>ResourceRegistry</code>.
 */
public final class UrlStorageFactory extends StorageFactory {
    private final URL base;
    private final String label;

    /**
     * @param cipher the cipher of the objects read, may be null
     * @param compress whether the objects read are compressed
     * @param name the name the base URL is registered under
     */
    UrlStorageFactory(DesCipher cipher, boolean compress, String name) {
        super(cipher, compress);
        ResourceRegistry res = ResourceRegistry.find(name);
        base = res == null ? null : res.url;
        label = res == null ? null : res.label;
    }

    /**
     * The URL of an item: its path resolved against the base URL.
     */
    final URL urlOf(String path) throws MalformedURLException {
        return new URL(base, path.replaceFirst("^/+", ""));
    }

    /** The index of the files under the base URL */
    final String getLabel() {
        return label;
    }

    final URL getBase() {
        return base;
    }

    @Override
    public final StorageItem itemAt(String path) {
        StorageItem item = new UrlStorageItem(path == null ? "" : path, this);
        item.setWritable(false);
        return item;
    }
}
