/*
 * Exposes the current dialog and the full list of a tabbed pane of printable dialogs, reloads the
 * toolbar and date range panel for a dialog passed to addItem, and saves the print documents when
 * asked whether it may close.
 */
package com.mirivia.swingEx.dialogs;

import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.DocumentToolBar;
import com.mirivia.swingEx.calendar.DateRangePanel;

import java.util.List;
import java.util.Optional;

/**
 * A set of printable dialogs shown in tabs, acting as a DialogList<T> */
public abstract class TabbedDialogs<T extends PrintableDialog> implements com.mirivia.swingEx.apps.CloseGuard, DialogList<T> {

  protected AppFrame app;
  private DocumentToolBar dataModel;
  private DateRangePanel<T> calendar;
  protected DialogTabs<T> tabs;

  /**
   * Both queries delegate to tabs, so tabs must be assigned before either is called.
   */
  @Override public final Optional<T> getCurrent() { return tabs.getCurrent(); }
  @Override public final List<T> getList() { return tabs.getList(); }

  /**
   * Acts only on a non-null dialog with the flag false; any other call returns false and changes
   * nothing.
   */
  @Override public boolean addItem(final T itemAt, final boolean item) {
    if(itemAt == null || item) return false;
    dataModel.reload(itemAt);
    calendar.restoreState(itemAt);
    return true;
  }

  @Override public boolean canClose() {
   try { app.getPrintDocs().save();
   } catch(Exception e) { } // a failed save does not prevent closing
    return true;
  }
}
