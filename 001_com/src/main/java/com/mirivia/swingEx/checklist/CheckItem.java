package com.mirivia.swingEx.checklist;

import javax.swing.Icon;

//CheckList - a general purpose selectable list.
//******************************************************************************
//** Interface: CheckItem
//******************************************************************************
//
/**
 * CheckItem.
 * Wraps an entry describing a selectable element in a CheckList.
 */
public interface CheckItem {
  /**
   * Lists read this to draw the check mark. Items that are not selectable are skipped when a list
   * activates or selects all, and their button is drawn disabled.
   */
  public abstract boolean isSelected();
  public abstract void    setSelected(final boolean b);
  public abstract void    toggle();
  public abstract boolean isSelectable();
  /**
   * Null means the renderer shows toString() as the label.
   */
  public abstract Icon    getIcon();
  public abstract String  getTooltip();
} // end of CheckItem interface definition
