package com.mirivia.swingEx.combo;

/**
 * Definisce un elemento che può essere di tipo "file" oppure no.
 */
public interface FileLike {
  /**
   * True for plain files. FileEntry returns false for directories.
   */
  boolean isFile();
}
