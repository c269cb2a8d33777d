package com.mirivia.swingEx.table;

/**************************************
 * A refreshable component
 */
public interface Refreshable {
  /**
   * Takes and returns nothing, so implementations must reach what they show by themselves.
   */
  void refresh ();
}
