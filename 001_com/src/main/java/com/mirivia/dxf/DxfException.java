/*
 * Exception whose message is a key into the shared resource bundle, such as err!Nested from
 * DxfBLOCK.
 */
package com.mirivia.dxf;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DxfException extends Exception {
  private final String key;
  private final Object[] args;
  private static ResourceBundle messages = ResourceBundle.getBundle("com.mirivia.utils.Res");

  @Override
  public String getMessage() {
    // With arguments, the bundle text is a MessageFormat pattern filled from them. A key missing
    // from the bundle makes getMessage throw.
    if (args != null)
      return MessageFormat.format(messages.getString(key), args);
    return messages.getString(key);
  }

  public DxfException(String key) {
    this.key = key;
    args = null;
  }

  public DxfException(String key, String[] args) {
    this.key = key;
    this.args = args;
  }
}
