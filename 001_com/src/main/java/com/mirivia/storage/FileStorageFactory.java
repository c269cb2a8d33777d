package com.mirivia.storage;

import com.mirivia.crypto.DesCipher;

/**
 * This class is an implementation of an abstract factory pattern for
 * retrieving the storage items as files or images for file system location.
 */
public final class FileStorageFactory extends StorageFactory {
    private static FileStorageFactory instance = null;
    int mode;

    FileStorageFactory(DesCipher cipher, boolean readOnly, int mode, StorageFileFilter resolver) {
        super(cipher, readOnly);
        this.resolver = resolver;
        this.mode = mode;
    }

    /**
     * Lazily creates one shared factory with no cipher, writable, mode -1 and no filter.
     * StorageFileFilter.accept builds its items through this instance.
     */
    public static FileStorageFactory getInstance() {
        if (instance == null) {
            instance = new FileStorageFactory(null, false, -1, null);
        }
        return instance;
    }

    @Override
    public final ChooserDialog getIndex() {
        return new FileChooserDialog(this);
    }

    @Override
    public final StorageFile getFile(String path) {
        return new FileStorageItem(path, this);
    }
}
