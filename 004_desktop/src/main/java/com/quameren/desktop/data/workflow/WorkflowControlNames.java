/*
 * Maps a WorkflowControl to its short lowercase name: a Route gives "route" and a Join gives
 * "join". Any other control, including null, fails both instanceof checks and throws
 * NoWhenBranchMatchedException.
 */
package com.quameren.desktop.data.workflow;

import com.quameren.desktop.domain.models.builder.WorkflowControl;

import kotlin.NoWhenBranchMatchedException;

public final class WorkflowControlNames
{
  private static final String nameOf(WorkflowControl control)
  {
    WorkflowControl subject = control;
    String name;
    if (subject instanceof WorkflowControl.Route)
    {
      name = "route";
    }
    else
    {
      if (!(subject instanceof WorkflowControl.Join))
      {
        throw new NoWhenBranchMatchedException();
      }

      name = "join";
    }
    return name;
  }

  /**
   * Public entry point that only forwards to nameOf.
   */
  public static final String controlName(WorkflowControl control)
  {
    return nameOf(control);
  }
}
