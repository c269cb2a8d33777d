package com.mirivia.storage;

import java.io.File;
import java.io.FileFilter;
import java.util.function.Predicate;

/**
 * This class is an implementation of of java.io.FileFilter, which aggregates
 * chain of the filters for usage in the StorageFactory.
 *
 * @see java.io.FileFilter
 */
public final class StorageFileFilter implements FileFilter
{
    /**
     * The predecessor filter.
     */
    private StorageFileFilter parentFilter;
    
    /**
     * The predicate of this filter.
     */
    private Predicate<StorageFile> predicate;
    
    /**
     * Constructs storage file filter for the given predicate.
     * 
     * @param predicate The predicate for filtering.
     */
    public StorageFileFilter(Predicate<StorageFile> predicate) {
        this.predicate = predicate;
    }
    
    /**
     * Constructs storage file filter for the given predicate.
     * 
     * @param parentFilter The predecessor filter.
     * @param predicate The predicate for filtering.
     */
    public StorageFileFilter(
        StorageFileFilter parentFilter, Predicate<StorageFile> predicate)
    {
        this.parentFilter = parentFilter;
        this.predicate = predicate;
    }

    /**
     * Decides weather the storage item matches this filter.
     * 
     * @param item The storage item.
     * @return true if the item matches all conditions of this filter.
     */
    final boolean matches(StorageFile item) {
        // The parent chain is checked first, and this predicate runs only for items every ancestor
        // accepts.
        if (parentFilter != null && !parentFilter.matches(item)) {
            return false;
        } else {
            return predicate.test(item);
        }
    }

    /**
     * Decides weather the file matches the predicate of this filter.
     * 
     * @param pathname The path file.
     * @return true if the item matches the predicate of this filter.
     *
     * @see #matches
     */
    @Override
    public boolean accept(File pathname)
    {
        // Null paths are rejected before an item is built through the shared FileStorageFactory
        // instance.
        if (pathname == null) { return false; }

        StorageFile item = FileStorageFactory.getInstance().
            getFile(pathname.getPath());

        // Only this filter's own predicate is tested here, and the parent chain is not consulted.
        return predicate.test(item);
    }
}
