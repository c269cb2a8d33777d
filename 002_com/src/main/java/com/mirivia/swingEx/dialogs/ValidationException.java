package com.mirivia.swingEx.dialogs;

/**
 * Questa eccezione indica un errore relativo alla validazione dei campi di un dialogo
 */
public class ValidationException extends Exception {
  /**
   * This stays -1 unless set from within the package; the constructors shown never change it.
   */
  int errorCode = -1;
  public ValidationException() {
    super();
  }

  public ValidationException(String message) {
    super(message);
  }
}
