package com.mirivia.storage;

import java.io.File;
import java.io.FileFilter;
import java.util.function.Predicate;

/**
 * Controller for the file-filtering operations of the <code>StorageChooser</code>
 * 
 */
public class StorageFilter implements FileFilter  {    	
    private Predicate<StorageItem> predicate;

    public StorageFilter(Predicate<StorageItem> predicate) {
    	this.predicate = predicate;
    }

    final boolean test(StorageItem f) {
    	return predicate.test(f);
    }

    @Override
    public boolean accept(File f) {
        if (f != null)
        	return predicate.test(FileStorageFactory.getInstance().itemAt(f.getPath()));
        return false;
    }
}
