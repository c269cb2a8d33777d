/*
 * Table-list terminator: a DxfTable whose isEnd override returns true.
 */
package com.mirivia.dxf;

public class DxfENDTAB extends DxfTable {
  @Override
  public final boolean isEnd() {
    return true;
  }

}
