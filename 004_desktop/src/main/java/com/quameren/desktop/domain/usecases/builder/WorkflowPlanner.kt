package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow

/** Run-order and run-start helpers over a [WorkflowExecutionPlan]. */
internal object WorkflowPlanner {

// Orders the runnable workers so that dependencies come first, ties broken by position in the workflow.
// Workers left in a dependency cycle are appended in workflow order.
internal fun sortWorkerIds(
    plan: WorkflowExecutionPlan,
    workflow: Workflow,
): List<String> {
    val workerIds = plan.executableWorkerIds - plan.blockedWorkerIds
    if (workerIds.isEmpty()) return emptyList()

    val positions = workflow.workers.mapIndexed { index, worker -> worker.id to index }.toMap()
    // Dependencies outside the runnable set are dropped, so blocked workers never stall their
    // dependents.
    val pending = workerIds.associateWith { workerId ->
        plan.dependenciesByWorkerId[workerId].orEmpty().filterTo(linkedSetOf()) { it in workerIds }
    }.toMutableMap()

    val ordered = mutableListOf<String>()
    while (pending.isNotEmpty()) {
        // Each round emits every worker with no pending dependencies; ids absent from the workflow
        // sort last.
        val ready = pending.filterValues { it.isEmpty() }.keys.sortedBy { positions[it] ?: Int.MAX_VALUE }
        // Nothing ready while workers remain means each remaining worker is in or behind a cycle.
        if (ready.isEmpty()) {
            ordered += pending.keys.sortedBy { positions[it] ?: Int.MAX_VALUE }
            break
        }

        ordered += ready
        ready.forEach(pending::remove)
        pending.replaceAll { _, dependencies ->
            dependencies.apply { removeAll(ready.toSet()) }
        }
    }
    return ordered
}

internal fun describeRunStart(workflow: Workflow): String = when (val runStart = workflow.runStart) {
    RunStart.WorkflowStart -> "Whole workflow"
    is RunStart.WorkerStart -> {
        // Falls back to the raw id when no worker matches.
        val workerName = workflow.workers.firstOrNull { it.id == runStart.workerId }?.effectiveDisplayName
            ?: runStart.workerId
        "From '$workerName' and continuing downstream"
    }

    is RunStart.ControlStart -> {
        val controlName = workflow.controls.firstOrNull { it.id == runStart.controlId }?.name
            ?: runStart.controlId
        "From Route '$controlName' and continuing downstream"
    }
}
}
