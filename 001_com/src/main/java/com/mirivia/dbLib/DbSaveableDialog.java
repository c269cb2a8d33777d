/*
 * Dialog base whose confirm succeeds only when validateStrict passes.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.dialogs.ValidationException;
import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.table.TableData;

public abstract class DbSaveableDialog<D extends TableData> extends
    PrintableDialog {

  @Override
  public final boolean confirm() {
    try {
      validateStrict();
    } catch (ValidationException e) {
      // On a validation failure the user is asked about the Err_saving message. A yes runs
      // commit(false), yet confirm still returns false.
      if (AppFrame.getInstance().askYesNo(
          DbRecordDialog.messages.getString("Err_saving"),
          AppFrame.getInstance().getAppName()))

        commit(false);
      return false;
    }

    return true;
  }

}
