/*
 * Section terminator; isEnd is true, and DxfEntitySet.add refuses to store it.
 */
package com.mirivia.dxf;

public class DxfENDSEC extends DxfEntity {
  @Override
  public final boolean isEnd() {
    return true;
  }
}
