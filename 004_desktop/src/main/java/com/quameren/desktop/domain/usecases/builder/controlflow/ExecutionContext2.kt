package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import java.io.File

/**
 * Resolves Route sources during a run. A current-run worker output is read from the run manifest
 * (the producer's recorded output manifest); pinned artifacts and project paths go to [fallback].
 */
class ExecutionContext2(
    private val fallback: RouteDecider,
    private val manifest: () -> WorkflowRunManifest,
) : RouteDecider {
    /** [memory] caches the port outcomes of one evaluation, keyed by source. */
    fun inspectRouteSource(memory: MutableMap<RouteDecisionSource, PortOutcome>, route: WorkflowControl.Route): RouteOutcome =
        RouteEvaluator(object : RouteDecider {
            override fun decide(source: RouteDecisionSource): PortOutcome =
                memory.getOrPut(source) { this@ExecutionContext2.decide(source) }
        }).evaluateRoute(route)

    override fun decide(source: RouteDecisionSource): PortOutcome {
        if (source !is RouteDecisionSource.WorkerOutput) return fallback.decide(source)
        val run = manifest()
        val producerId = source.ref.workerId
        val state = run.workerStates.firstOrNull { it.workerId == producerId }
            ?: return PortOutcome.PortUnavailable("SOURCE_PRODUCER_UNKNOWN", "Route source worker is not part of this run.")
        return when (state.status) {
            WorkerRunStatus.PENDING, WorkerRunStatus.RUNNING -> PortOutcome.PortWaiting(producerId)
            WorkerRunStatus.SUCCEEDED, WorkerRunStatus.PARTIAL_SUCCESS, WorkerRunStatus.REUSED -> {
                val port = run.outputManifests.lastOrNull { it.workerId == producerId }
                    ?.outputsByPort?.get(source.ref.outputPortId)
                    ?: return PortOutcome.PortUnavailable("SOURCE_OUTPUT_MISSING", "Route source worker recorded no output on this port.")
                PortOutcome.PortReady(
                    "run:${run.runId}/$producerId/${source.ref.outputPortId}",
                    port.artifacts.map { RouteArtifact(it.id, File(it.path), it.kind, it.format?.id) },
                )
            }
            else -> PortOutcome.PortFailed("SOURCE_PRODUCER_${state.status.name}", "Route source worker ended ${state.status.name.lowercase()}.")
        }
    }
}
