/*
 * An item that can be committed; by default commit and onCommit accept without doing anything.
 */
package com.mirivia.swingEx.dialogs;

public interface Committable {
  boolean tryCommit();

  default boolean commit(boolean load) {
    return true;
  }

  default void onCommit(boolean save) throws ValidationException {

  }
}
