package com.quameren.desktop.ui.screens.overview

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.ui.screens.builder.WorkflowTabState
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class OverviewWorkflowProgressTest {

    private fun tab(id: String, name: String, workers: Int, vararg runs: WorkflowRunSummary): WorkflowTabState {
        val workflow = Workflow(
            id = id,
            name = name,
            workers = List(workers) { WorkerInstance(id = "w$it", workerTypeId = "com.example.writer", config = WorkerConfig("out$it")) },
        )
        return WorkflowTabState(workflowId = id, workflow = workflow, executableWorkflow = workflow, runSummaries = runs.toList())
    }

    private fun run(workflowId: String, status: WorkflowRunStatus, updatedAt: Long, completedAt: Long?, name: String = "stored name") =
        WorkflowRunSummary(
            runId = "$workflowId-$updatedAt",
            workflowId = workflowId,
            workflowName = name,
            runPath = "runs/$workflowId-$updatedAt",
            status = status,
            createdAt = updatedAt - 10,
            updatedAt = updatedAt,
            completedAt = completedAt,
        )

    @Test
    fun `the workflow step shows the latest successful run and counts the workflows with steps`() {
        val progress = OverviewWorkflowProgress.fromWorkflows(
            listOf(
                tab("a", "Invoices", 2, run("a", WorkflowRunStatus.SUCCEEDED, updatedAt = 100, completedAt = 150)),
                // A later failed run does not count; a success without completion time uses updatedAt.
                tab(
                    "b", "Reports", 1,
                    run("b", WorkflowRunStatus.FAILED, updatedAt = 900, completedAt = 950),
                    run("b", WorkflowRunStatus.SUCCEEDED, updatedAt = 400, completedAt = null),
                ),
                tab("c", "Empty", 0),
            ),
        )
        assertEquals(OverviewWorkflowProgress(workflowsWithSteps = 2, lastSuccessfulWorkflow = "Reports", lastSuccessAt = 400), progress)
    }

    @Test
    fun `a run of a workflow no longer open keeps its stored name, and no success leaves both fields empty`() {
        val orphan = OverviewWorkflowProgress.fromWorkflows(
            listOf(tab("a", "Invoices", 1, run("gone", WorkflowRunStatus.SUCCEEDED, updatedAt = 5, completedAt = 7, name = "Old flow"))),
        )
        assertEquals("Old flow", orphan.lastSuccessfulWorkflow)
        assertEquals(7L, orphan.lastSuccessAt)

        val none = OverviewWorkflowProgress.fromWorkflows(listOf(tab("a", "Invoices", 1, run("a", WorkflowRunStatus.RUNNING, 5, null))))
        assertEquals(1, none.workflowsWithSteps)
        assertNull(none.lastSuccessfulWorkflow)
        assertNull(none.lastSuccessAt)
    }
}
