package com.mirivia.swingEx.apps;

import java.util.ArrayList;

/**
 * TaskRunner.
 * Keeps a collection of actions and, on request, lets each of them
 * re-evaluate its enabled state.
 */
public final class TaskRunner {
	
  /**
   * Kept in registration order; adding the same action twice evaluates it twice per cycle.
   */
  private final ArrayList<ConditionalAction> tasks = new ArrayList<>();
  
  /**
   * Run a cycle of evaluation and activation of all the registered task.
   */
  public final void runAll() {
    // Each action decides its own enabled state in order; nothing else is changed here.
    tasks.stream().forEach((task) -> {
      task.updateEnabled();
    });
  }  
  
  public final void addTask(final ConditionalAction task) {
    tasks.add(task);
  }
  
}
