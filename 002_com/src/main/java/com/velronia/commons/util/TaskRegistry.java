/*
 * Holds one shared, lazily created list of TransferAgent tasks that callers add and remove. runAll
 * calls reset on each task in registration order, logging any exception and going on with the next
 * task.
 */
package com.velronia.commons.util;

import com.velronia.commons.service.TransferAgent;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class TaskRegistry {

  private static TaskRegistry instance = null;

  private Vector<TransferAgent> tasks;

  /**
   * The id is a position in registration order; it shifts after unregister, and Vector.get throws
   * when it is out of range.
   */
  public TransferAgent getTask(int id) {
    return tasks.get(id);
  }

  /**
   * Returns the registry's own Vector, so changes made by callers change the registry.
   */
  public List<TransferAgent> getTasks() {
    return tasks;
  }

  public void register(TransferAgent task) {
    this.tasks.add(task);
  }

  private TaskRegistry() {
    tasks = new Vector<TransferAgent>(29);
  }

  public void runAll() {
    for (int i = 0; i < tasks.size(); ++i) {
      try {
        tasks.get(i).reset();
      }
      catch (Exception e) {
        LoggingFW.log(40000, this, new StringBuilder(StringDecoder
            .decode("")).append(e.getMessage()).toString(), e);//$NON-NLS-1$
      }
    }
  }

  public static TaskRegistry getInstance() {
    if (instance == null) {
      instance = new TaskRegistry();
    }
    return instance;
  }

  public void unregister(TransferAgent task) {
    this.tasks.remove(task);
  }

}
