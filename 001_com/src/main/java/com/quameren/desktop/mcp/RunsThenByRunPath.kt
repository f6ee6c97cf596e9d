/*
 * Breaks ties left by the previous manifest comparator by comparing runPath; a nonzero previous
 * result is returned as is.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

private class RunsThenByRunPath(
    private val previous: Comparator<WorkflowRunManifest>,
) : Comparator<WorkflowRunManifest> {
    override fun compare(left: WorkflowRunManifest, right: WorkflowRunManifest): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: left.runPath.compareTo(right.runPath)
}
