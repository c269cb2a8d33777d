/*
 * A container of Committable items; commitCurrent forwards onCommit to the current item and does
 * nothing when none is selected.
 */
package com.mirivia.swingEx.dialogs;

import java.util.List;
import java.util.Optional;

public interface Collection2<T extends Committable> {

  boolean commit(T obj, boolean save);

  List<T> getItems();

  Optional<T> getCurrent();

  default void commitCurrent(boolean save) throws ValidationException {
    Optional<T> obj = getCurrent();
    if (obj.isPresent())
      obj.get().onCommit(save);
  }
}
