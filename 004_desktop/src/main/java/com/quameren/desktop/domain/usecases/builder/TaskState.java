/*
 * Package-private set of five task lifecycle states. copyOfValues returns a copy of values(), and
 * its rethrow helper uses a generic cast so that any throwable passes out unchanged without a
 * throws clause.
 */
package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Lifecycle states of a task. */
enum TaskState
{
  OPEN,
  WAITING,
  LOSING,
  BLOCKED,
  CANCELLED
  ;

  private static final EnumEntries<TaskState> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  public static TaskState[] copyOfValues()
  {
    try
    {
      return (TaskState[]) values().clone();
    }
    catch (Throwable error)
    {
      throw rethrow(error);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
