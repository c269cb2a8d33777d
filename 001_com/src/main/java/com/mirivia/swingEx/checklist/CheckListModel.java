package com.mirivia.swingEx.checklist;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;

/**
 * CheckListModel.
 */
public final class CheckListModel<T> extends AbstractListModel<T> {
  
  private final List<T> items;
  
  public CheckListModel(final List<T> items) {
    // The given list is kept, not copied. No change events are fired, so later edits to it are not
    // reported.
    this.items = items;
  }
  
  public CheckListModel(final Stream<T> stream) {
    // Collects the stream once into a list of its own.
    this.items = stream.collect(Collectors.toList());
  }
  
  @Override
  public final int getSize() {
    return items.size();
  }
  @Override
  public final T getElementAt(final int i) {
    return this.items.get(i);
  }
  
  /**
   * Enable/disable the list item at a given index.
   *
   * @param index the index of the item to be enabled or disabled.
   * @param enabled enabled or disable.
   */
  public final void setItemEnabled(final int index, final boolean enabled) {
    // Works only on SimpleCheckItem entries; any other item type fails the cast.
    SimpleCheckItem item;
    item = (SimpleCheckItem)getElementAt(index);
    // Disabling also unchecks the item. Re-enabling leaves it unchecked.
    if (!enabled) {
      item.selected= false;
    }
    item.selectable = enabled;
  }
  
} // end of CheckListModel class definition
