/*
 * Cache key for one code string: two keys are equal when both codes are null or the strings are
 * equal, and hashCode follows the same rule, giving 291 for null.
 */
package com.mirivia.swingEx.dxficon;

final class CacheKey {
  private String code;

  CacheKey(String code) {
    this.code = code;
  }

  @Override
  public final boolean equals(Object o) {
    if (o != null && o instanceof CacheKey) {
      var e = (CacheKey) o;
      if (code == null) {
        if (e.code == null) {
          return true;
        } else {
          return false;
        }
      }
      return code.equals(e.code);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return 291 + (code != null ? code.hashCode() : 0);
  }
}
