/*
 * Maps a WorkflowControl to a short lowercase kind string, "route" for Route and "join" for Join;
 * the public kindOf only delegates to the private kindName.
 */
package com.quameren.desktop.data.repositories;

import com.quameren.desktop.domain.models.builder.WorkflowControl;

import kotlin.NoWhenBranchMatchedException;

public final class WorkflowControlKinds {
    private static final String kindName(WorkflowControl control) {
        WorkflowControl workflowControl = control;
        String kind;
        if (workflowControl instanceof WorkflowControl.Route) {
            kind = "route";
        } else {
            // Any subtype other than Route or Join throws NoWhenBranchMatchedException instead of
            // returning a default kind.
            if (!(workflowControl instanceof WorkflowControl.Join)) {
                throw new NoWhenBranchMatchedException();
            }
            kind = "join";
        }
        return kind;
    }

    public static final String kindOf(WorkflowControl control) {
        return kindName(control);
    }
}
