package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.dialogs.DataPanel;
import com.mirivia.swingEx.dialogs.Validatable;

/**
 * The base class for a panel showing data from a model.
 */
public abstract class ModelDialog<T extends AbstractDocument2, E extends Enum<E>> extends DataPanel implements Validatable {

  T model;
  
  /**
   * Returns the model field as is; nothing here assigns it, so it stays null until set.
   */
  public final T getModel2() {
    return model;
  }
  
  
  /**
   * Receives a command of the enum type E with its parameters.
   */
  protected abstract void handleCommand(final E code, final Object[] params);
  
}
