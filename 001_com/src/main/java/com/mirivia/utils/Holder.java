package com.mirivia.utils;

/**
 * Equivalente al tipo C# {@code ref}.
 */
public final class Holder<T> {
  /**
   * Single mutable slot; stays null when built with the empty constructor.
   */
  private T item;
  
  public Holder(T item) {
    this.item = item;
  }
  
  public Holder() {}
 
  public final void setItem(T item) {
    this.item = item;
  }

  public final T getItem() {
    return item;
  }
}
