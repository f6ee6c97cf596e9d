package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** What the workflow panel shows about runs: the logs tab's indicator and each worker card's run. */
class WorkflowPanelStateTest {

    private fun run(id: String, createdAt: Long, vararg workers: String) = WorkflowRunSummary(
        runId = id,
        workflowId = "wf",
        workflowName = "Flow",
        runPath = "runs/$id",
        status = WorkflowRunStatus.SUCCEEDED,
        createdAt = createdAt,
        updatedAt = createdAt,
        workerIdsWithItems = workers.toList(),
    )

    @Test
    fun `the logs tab indicator puts a running workflow first, then a workflow error, then the last run`() {
        assertEquals(IndicatorStatus.RUNNING, indicatorStatusOf(true, WorkflowRunStatus.FAILED, true))
        assertEquals(IndicatorStatus.FAILED, indicatorStatusOf(false, WorkflowRunStatus.SUCCEEDED, true))
        assertEquals(IndicatorStatus.SUCCEEDED, indicatorStatusOf(false, WorkflowRunStatus.SUCCEEDED, false))
        assertEquals(IndicatorStatus.PARTIAL_SUCCESS, indicatorStatusOf(false, WorkflowRunStatus.PARTIAL_SUCCESS, false))
        assertEquals(IndicatorStatus.FAILED, indicatorStatusOf(false, WorkflowRunStatus.TIMED_OUT, false))
        assertEquals(IndicatorStatus.CANCELLED, indicatorStatusOf(false, WorkflowRunStatus.INTERRUPTED, false))
        assertNull(indicatorStatusOf(false, null, false))
    }

    @Test
    fun `a worker card shows the selected run only when it holds the worker's items, else its newest run`() {
        val old = run("r1", 100, "reader", "writer")
        val newer = run("r2", 200, "reader")
        val newest = run("r3", 300)
        val runs = listOf(old, newest, newer)

        assertEquals(old, findRunSummary(runs, "writer", "r1"))
        // r3 holds no items of the reader, so its newest run with items stands in.
        assertEquals(newer, findRunSummary(runs, "reader", "r3"))
        assertEquals(newer, findRunSummary(runs, "reader", null))
        assertNull(findRunSummary(runs, "mailer", "r1"))
    }
}
