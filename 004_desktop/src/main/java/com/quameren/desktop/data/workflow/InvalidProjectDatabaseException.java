package com.quameren.desktop.data.workflow;

import androidx.compose.runtime.internal.StabilityInferred;

import com.quameren.desktop.analytics.Reportable;

/**
 * Thrown when a folder's `project.db` is not a valid project database.
 * Subclasses [IllegalArgumentException] and is [Reportable].
 */
@StabilityInferred(parameters = 0)
public final class InvalidProjectDatabaseException
  extends IllegalArgumentException
  implements Reportable
{
  public static final int STABLE_FLAGS = 8;

  
  /**
   * The message is fixed, so every instance reads the same, and no cause is ever attached.
   */
  public InvalidProjectDatabaseException()
  {
    super("project.db in this folder is not a valid Tessel project database.");
  }
}
