/*
 * Turns an input value and its limit into a localized out-of-range message for a dialog exception.
 */
package com.mirivia.swingEx.dialogs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * generic exception for input values outside the allowed range */
public final class OutOfRangeException extends DialogException {

  private static ResourceBundle bundle = ResourceBundle.getBundle("com.mirivia.utils.Res");

  public OutOfRangeException(final boolean lowerBound, final String limitNr, final String inputNr) {
    // A null limit picks the keys without the 1; inputNr fills placeholder 0 and limitNr
    // placeholder 1.
    super(MessageFormat.format((limitNr != null)
      ?bundle.getString(lowerBound?"greater1":"less1")
      :bundle.getString(lowerBound?"greater":"less"), inputNr, limitNr));
  }

}
