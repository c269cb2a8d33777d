/*
 * Sink for parsed entities; add returns false when the entity closes the collection.
 */
package com.mirivia.dxf;

public interface DxfEntityCollector {
  public abstract boolean add(DxfEntity entity) throws DxfException;
}
