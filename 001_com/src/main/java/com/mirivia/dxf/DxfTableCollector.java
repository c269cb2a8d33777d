package com.mirivia.dxf;

/**
 * Interface to an object that collects tables belonging to a DXF section.
 * Provides method for adding a table to the collection.
 *
 */

public interface DxfTableCollector {
    /**
     * May throw DxfException to reject the given table entry.
     */
    public boolean add(DxfTable table) throws DxfException;
}
