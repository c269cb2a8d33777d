package com.mirivia.swingEx.dialogs;

import com.mirivia.printing.Arrange;
import com.mirivia.swingEx.apps.ActionToolBar;
import com.mirivia.swingEx.apps.AppFrame;
import com.mirivia.swingEx.apps.CloseGuard;
import com.mirivia.swingEx.calendar.SelectionBinder;

import java.util.List;
import java.util.Optional;

public abstract class DataPresenter<T extends PrintPage> implements CloseGuard, Collection2<T> {
  protected AppFrame app;
  protected TabbedDialogPane<T> tabs;
  private ActionToolBar store = new ActionToolBar();
  private SelectionBinder<T> calendar = new SelectionBinder<>();

  public final Optional<T> getCurrent() {
    return tabs.getCurrent();
  }

  public final List<T> getItems() {
    return tabs.getItems();
  }

  public boolean commit(T time, boolean isApprove) {
    if (time != null) {
      if (!isApprove) {
        store.reload(time);
        calendar.updateSelected(time);
        return true;
      }
    }
    return false;
  }

  /** Overrides interfaccia Dismissable:
   *    per ogni tipo di implementazione indica se sono verificate le condizioni
   *    per dismettere il pannello
   *
   *
   * @return sempre vero per pannelli editabili
   */
  public boolean canClose() {
    try {
      Arrange.save();
    }
    catch (Exception ignored) {
    }
    return true;
  }
}
