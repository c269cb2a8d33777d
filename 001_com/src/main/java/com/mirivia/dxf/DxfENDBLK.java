/*
 * Block terminator; isEnd is true, and DxfBLOCK.add stops collecting on it.
 */
package com.mirivia.dxf;

public class DxfENDBLK extends DxfEntity {
  @Override
  public final boolean isEnd() {
    return true;
  }
}
