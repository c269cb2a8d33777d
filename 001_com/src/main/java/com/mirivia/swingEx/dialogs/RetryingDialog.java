package com.mirivia.swingEx.dialogs;

import java.awt.LayoutManager;

/** Dialog panel bound to a generic DTO object, shown with {@link #showWithRetry(String, Object, boolean)} */
public class RetryingDialog<T> extends DataPanel {

  public RetryingDialog(final LayoutManager mgr) { super(mgr); }
  public RetryingDialog() { }

  /** Transfers data between the dialog and the DTO object<br>
   * Note that the object is not sent back, but must be created before calling display
   * @param onOff binary switch. If false the state of the DTO object is fed to GUI components.<br>
   * Otherwise the GUI is validated and the object initialized with data entered by the user.
   * @param item object to display from/in with this dialog
   * @throws DialogException arises from the validation of dialog components. */
  public void display(final boolean onOff, final T item) throws ValidationException { transferFields(onOff, item, new String[0]); }

  /** Shows the dialog until the user cancels or the entered data are valid.<br>
   * If <code>disableAlways</code> is true, the data entered are never read back.
   * @return true if the entered data were stored in the object */
  public final boolean showWithRetry(final String title, final T item, final boolean disableAlways) {
    // The item is fed to the GUI first; a validation failure here is ignored and the dialog is
    // shown anyway.
    try { display(false, item); }
    catch(ValidationException ex) { } // the dialog is shown even if the initial data are invalid
    // With disableAlways the dialog is shown once and the loop ends whatever the answer. Otherwise
    // an invalid entry is reported and the dialog is shown again with the user's values.
    while(com.mirivia.swingEx.apps.AppFrame.getInstance().askOkCancel(this, title) && !disableAlways) {
      try {
        display(true, item);
        return true;
      } catch(ValidationException ex) { com.mirivia.swingEx.apps.AppFrame.getInstance().showException(ex);}
    }
    // Reached on cancel, or always when disableAlways is true.
    return false;
  }
}
