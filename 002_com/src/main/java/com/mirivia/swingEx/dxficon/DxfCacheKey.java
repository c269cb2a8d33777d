/*
 * Cache key for a DXF drawing by code and optional point. Keys are equal when the codes match,
 * null included, and the points are both null or isSamePoint says they coincide.
 */
package com.mirivia.swingEx.dxficon;

import com.beldenex.mathEx.RealPoint;

final class DxfCacheKey {
  private String code;
  private RealPoint point;

  DxfCacheKey(String code, RealPoint point) {
    this.code = code;
    this.point = point;
  }

  @Override
  public final boolean equals(Object object) {
    if (object != null && object instanceof DxfCacheKey) {
      var e = (DxfCacheKey) object;
      if (code == null ? e.code != null : !code.equals(e.code)) {
        return false;
      }
      if (point == null) {
        if (e.point == null) {
          return true;
        } else {
          return false;
        }
      }
      return point.isSamePoint(e.point);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Both fields feed the hash, with null treated as 0.
    return (129 + (code != null ? code.hashCode() : 0)) * 43 + (point != null ? point.hashCode() : 0);
  }
}
