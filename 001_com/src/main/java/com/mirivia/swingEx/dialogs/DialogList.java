package com.mirivia.swingEx.dialogs;

import java.util.List;
import java.util.Optional;

/** Interface for classes which handle lists of {@link Validatable} items
 * (usually a set of tabbed dialogs).
 * @param <T> the kind of {@link Validatable}s item to manage */
public interface DialogList<T extends Validatable> {

 /** Manage add actions
  * @param item the object to process
  * @param ref whether the object is referenced but not visualized
  * @return true if the object was processed */
 public boolean addItem(T item, boolean ref);

 /** Return the full list of references hold by this manager */
 List<T> getList();

 /** Retrieve the current selected object in this model
  * @return the selected object, if any */
 Optional<T> getCurrent();

}
