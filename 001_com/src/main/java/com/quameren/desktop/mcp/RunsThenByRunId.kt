/*
 * Wraps a previous manifest ordering and, only when that ordering reports a tie, falls back to
 * comparing runId.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

private class RunsThenByRunId(
    private val previous: Comparator<WorkflowRunManifest>,
) : Comparator<WorkflowRunManifest> {
    override fun compare(left: WorkflowRunManifest, right: WorkflowRunManifest): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: left.runId.compareTo(right.runId)
}
