package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import java.io.File

/**
 * Prepares a run of a saved workflow: inspects its design against the project folder and pinned
 * artifacts, and fixes the specification (revision, executable workers and their worker types,
 * control plan) whose hash a later start compares to detect a stale preparation.
 */
class RunPreparer(
    private val workerTypes: WorkerTypeRegistry,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    fun prepare(
        workflow: Workflow,
        projectRoot: File,
        pinnedArtifacts: List<PinnedArtifact>,
    ): WorkflowRunPreparation {
        val inspection = WorkflowInputResolver(workerTypes).resolve(workflow, projectRoot, pinnedArtifacts)
        val executable = inspection.executionPlan.executableWorkerIds - inspection.executionPlan.blockedWorkerIds
        val executableWorkerIds = workflow.workers.map { it.id }.filter { it in executable }
        val locks = workflow.workers.filter { it.id in executable }.map { worker ->
            PreparedWorkerLock(
                workerId = worker.id,
                workerTypeId = worker.workerTypeId,
                workerPluginId = worker.workerPluginId,
                workerVersion = worker.workerVersion,
            )
        }
        val controlFlowPlanDigest = if (workflow.controls.isEmpty()) {
            null
        } else {
            ControlFlowValidator(workerTypes).validate(workflow).digest
        }
        val workflowRevision = revisionKeyOf(workflow)
        // The hash covers everything a start depends on except the preparation time, so two
        // preparations of an unchanged workflow with the same pins give the same hash.
        val hashInput = buildString {
            append(workflow.id).append('\n')
            append(workflowRevision).append('\n')
            executableWorkerIds.forEach { append("worker:").append(it).append('\n') }
            locks.forEach { append("lock:").append(it.workerId).append('|').append(it.workerTypeId)
                .append('|').append(it.workerPluginId).append('|').append(it.workerVersion).append('\n') }
            append("controls:").append(controlFlowPlanDigest.orEmpty()).append('\n')
            pinnedArtifacts.sortedBy { it.id }.forEach { pin ->
                append("pin:").append(pin.id).append('|').append(pin.runId).append('|')
                    .append(pin.artifactManifestId).append('|').append(pin.path).append('\n')
            }
        }
        val specification = PreparedRunSpecification(
            workflowId = workflow.id,
            workflowRevision = workflowRevision,
            runSpecHash = sha256Hex(hashInput),
            preparedAt = clock(),
            executableWorkerIds = executableWorkerIds,
            workerLocks = locks,
            controlFlowPlanDigest = controlFlowPlanDigest,
        )
        return WorkflowRunPreparation(specification = specification, inspection = inspection)
    }
}
