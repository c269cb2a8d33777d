/*
 * Builds file-system storage items and Swing file choosers; getInstance lazily makes one shared
 * factory with no cipher, no zipping, no default filter and maxBackups -1.
 */
package com.mirivia.storage;

import com.mirivia.crypto.DesCipher;

public final class FileStorageFactory extends StorageFactory {
    private static FileStorageFactory instance = null;
	/**
	 * FileItem reports this as its backup limit; a negative value makes writeObject skip backup
	 * rotation.
	 */
	int maxBackups;

    FileStorageFactory(DesCipher aCipher, boolean zip, int maxBackups, StorageFilter defaultFilter) {
    	super(aCipher, zip);
    	this.defaultFilter = defaultFilter;
    	this.maxBackups = maxBackups;
    }

    public static FileStorageFactory getInstance() {
        if (instance == null)
            instance = new FileStorageFactory(null, false, -1, null);
        return instance;
    }

    @Override
    public final StorageChooser createChooser() {
        return new SwingStorageChooser(this);
    }

    @Override
    public final StorageItem itemAt(String path) {
        return new FileItem(path, this);
    }
}
