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

    private StorageFilter parentFilter;

    public StorageFilter(Predicate<StorageItem> predicate) {
    	this.predicate = predicate;
    }

    /**
     * A filter that matches what both the parent filter and the predicate match
     */
    public StorageFilter(StorageFilter parentFilter, Predicate<StorageItem> predicate) {
    	this.parentFilter = parentFilter;
    	this.predicate = predicate;
    }

    final boolean test(StorageItem f) {
    	// The parent filter is tested first, and the predicate only if the parent accepts, so
    	// chains of any depth combine as a logical AND.
    	return (parentFilter == null || parentFilter.test(f)) && predicate.test(f);
    }

    @Override
    public boolean accept(File f) {
        // The File is wrapped through the shared FileStorageFactory whatever factory the filter is
        // used with. A null File is rejected.
        if (f != null)
        	return test(FileStorageFactory.getInstance().itemAt(f.getPath()));
        return false;
    }
}
