package com.mirivia.swingEx.dialogs;

import javax.swing.Icon;

/** Interface for classes which add {@link Validatable} components as tabs
 * @param <T> the kind of component */
public interface TabAdder<T extends Validatable> {
  /** Adds a tab showing the component */
  public void addDialogTab(String title, Icon icon, T component);

  /** Sets the title of the tab of the component (default implementation does nothing) */
  default void setTabTitle(final T comp, final String title) { }
}
