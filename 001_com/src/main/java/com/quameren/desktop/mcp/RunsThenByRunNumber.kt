/*
 * Extends a previous manifest ordering, breaking its ties by the run number that
 * IpekMcpRunDebugService.runNumberOrNull reads from runId.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

private class RunsThenByRunNumber(
    private val previous: Comparator<WorkflowRunManifest>,
) : Comparator<WorkflowRunManifest> {
    override fun compare(left: WorkflowRunManifest, right: WorkflowRunManifest): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: (IpekMcpRunDebugService.runNumberOrNull(left.runId) ?: Int.MAX_VALUE)
                .compareTo(IpekMcpRunDebugService.runNumberOrNull(right.runId) ?: Int.MAX_VALUE)
}
