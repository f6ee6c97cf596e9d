/*
 * Holds the result of planning a workflow run: which workers run, are skipped, reused or blocked,
 * each worker's dependencies, blockers, warnings, and which controls run or are skipped.
 * restrictWorkflow uses the worker and control sets to build a smaller Workflow with only what
 * will run. It prunes workers, links, input bindings, controls, control links, exclusive groups
 * and the primary output, and it drops bindings through restrictTo.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.workerplugin.sdk.domain.InputBinding

data class WorkflowExecutionPlan(
    val executableWorkerIds: Set<String>,
    val skippedWorkerIds: Set<String>,
    val reusedWorkerIds: Set<String>,
    val blockedWorkerIds: Set<String>,
    val dependenciesByWorkerId: Map<String, Set<String>>,
    val blockers: List<WorkflowExecutionBlocker>,
    val warnings: List<WorkflowExecutionWarning>,
    val executableControlIds: Set<String>,
    val skippedControlIds: Set<String>,
) {
    val hasBlockers: Boolean get() = blockers.isNotEmpty()

    // Keeps only the workers, controls and links of the workflow that this plan will actually run.
    fun restrictWorkflow(workflow: Workflow): Workflow {
        // A worker that is both executable and blocked is left out; for example, executable {a, b,
        // c} with blocked {c} gives runnable {a, b}.
        val runnable = (executableWorkerIds - blockedWorkerIds)
        // Blockers and skippedControlIds do not reduce the controls; only membership in
        // executableControlIds counts.
        val runnableControls = executableControlIds
        return workflow.copy(
            connections = workflow.effectiveConnections().filter {
                // Both ends must be runnable, so with runnable {a, b} the link from a to b stays
                // and the link from b to c is dropped.
                it.fromWorkerId in runnable && it.toWorkerId in runnable
            },
            workers = workflow.workers.filter { it.id in runnable },
            inputBindings = workflow.inputBindings.mapNotNull { it.restrictTo(runnable) },
            controls = workflow.controls.filter { it.id in runnableControls },
            controlConnections = workflow.controlConnections.filter { conn ->
                val routeId = when (val src = conn.from) {
                    is ControlOutputRef.RoutePathOutput -> src.routeId
                    is ControlOutputRef.JoinOutput -> src.joinId
                }
                // The target is checked against the worker set or the control set, depending on
                // its kind.
                val targetOk = when (val tgt = conn.to) {
                    is WorkflowNodeRef.Worker -> tgt.workerId in runnable
                    is WorkflowNodeRef.Control -> tgt.controlId in runnableControls
                }
                // The source route or join must also be runnable, so a control link survives only
                // when both of its ends do.
                routeId in runnableControls && targetOk
            },
            exclusiveInputGroups = workflow.exclusiveInputGroups.filter { group ->
                group.routeId in runnableControls &&
                    group.joinId in runnableControls &&
                    group.targetWorkerId in runnable
            },
            // A primary output on a worker this run leaves out is dropped with it, as deleteWorker does.
            primaryOutput = workflow.primaryOutput?.takeIf { it.workerId in runnable },
        )
    }

    /**
     * Returns null to drop the binding when its own worker is unavailable or when pruning leaves
     * it with nothing to read.
     */
    private fun WorkflowInputBinding.restrictTo(available: Set<String>): WorkflowInputBinding? {
        if (this.workerId !in available) return null
        return when (val b = this.binding) {
            is InputBinding.WorkerOutputs -> {
                // With refs from workers {a, c} and available {a}, only the a ref is kept; if no
                // refs remain, the binding is dropped rather than kept empty.
                val kept = b.refs.filter { it.workerId in available }
                if (kept.isEmpty()) null else copy(
                    binding = InputBinding.WorkerOutputs(kept),
                )
            }

            is InputBinding.Mixed -> {
                // Only workerOutputs is pruned; user files, folders and pinned artifacts are kept
                // as they are.
                val kept = b.copy(workerOutputs = b.workerOutputs.filter { it.workerId in available })
                if (kept.userFiles.isEmpty() &&
                    kept.userFolders.isEmpty() &&
                    kept.workerOutputs.isEmpty() &&
                    kept.pinnedArtifacts.isEmpty()
                ) {
                    null
                } else {
                    copy(binding = kept)
                }
            }

            else -> this
        }
    }
}
