/*
 * Tabbed dialog holder that commits every tab before closing and commits each tab as it is added,
 * reporting progress on the application splash. Its static messages bundle is also read by
 * DbSaveableDialog.
 */
package com.mirivia.dbLib;

import com.mirivia.swingEx.dialogs.PrintableDialog;
import com.mirivia.swingEx.dialogs.TabbedDialogs;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class DbRecordDialog<T extends PrintableDialog> extends TabbedDialogs<T> {
  static ResourceBundle messages = ResourceBundle.getBundle("com.mirivia.utils.Res");

  @Override
  public final boolean canClose() {
    for (PrintableDialog elem:tabs.getList())
      if (!elem.commit(true) && !app.askYesNo(messages.getString("Exit"), null)) return false;
    return super.canClose();
  }

  @Override
  public final boolean addItem(T item, boolean read) {
    boolean res = super.addItem(item, read);
    if (!res) return false;

    // Segnala sullo splash il dialog che sta caricando...
    if (app.getSplash().isVisible()) {
      MessageFormat mgf = new MessageFormat(messages.getString("Loading"));
      // The item fills the {0} argument of the Loading and Loaded patterns, and these messages
      // appear only while the splash is visible.
      app.getSplash().updateMessage(mgf.format(new Object[] { item }));
    }
    item.commit(false);
    if (app.getSplash().isVisible()) {
      MessageFormat mgf = new MessageFormat(messages.getString("Loaded"));
      app.getSplash().updateMessage(mgf.format(new Object[] { item }));
    }

    return true;
  }
}
