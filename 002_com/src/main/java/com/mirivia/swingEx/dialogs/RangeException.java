/*
 * A validation error for a value outside a range, with its message built from the resource bundle.
 */
package com.mirivia.swingEx.dialogs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class RangeException extends ValidationException {
  private static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");

  public RangeException(boolean isMin, String compare, String label) {
    // The keys ending in 1 are used only when compare is non-null; label and compare fill the
    // placeholders.
    super(MessageFormat.format(res.getString(compare != null ? isMin ? "greater1"
        : "less1" : isMin ? "greater" : "less"), label, compare));
  }
}
