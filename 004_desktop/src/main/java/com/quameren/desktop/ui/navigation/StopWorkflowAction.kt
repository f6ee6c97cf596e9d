/*
 * Asks the run-task service to stop a single run, passing the workflow id and the run id taken
 * from the summary given at construction.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.mcp.IpekMcpRunTaskSummary
import kotlinx.coroutines.CoroutineScope

internal class StopWorkflowAction(
    private val service: IpekMcpRunTaskService,
    private val summary: IpekMcpRunTaskSummary,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Any failure while stopping the workflow is ignored.
        runCatching {
            service.stopWorkflow(summary.workflowId, summary.runId)
        }
    }
}
