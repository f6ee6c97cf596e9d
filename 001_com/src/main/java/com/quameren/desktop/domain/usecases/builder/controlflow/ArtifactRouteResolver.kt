/*
 * Resolves a route decision source to a PortOutcome. For worker outputs it checks four things,
 * stopping at the first problem: the worker belongs to the run, the worker's status, the port has
 * a validated output manifest, and each artifact file lies strictly inside runDir and still
 * exists. Pinned artifacts and project paths go to a new RouteSourceResolver built on every call,
 * which receives resolved pinned artifacts only in the pinned case.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

/** Combines live worker output manifests with the pinned Artifact source resolver. */
class ArtifactRouteResolver(
    private val projectDir: File,
    private val runDir: File,
    private val manifestProvider: () -> WorkflowRunManifest,
    private val pinnedArtifactResolver: (List<PinnedArtifactRef>) -> List<PinnedArtifact>,
) : RouteDecider {
    override fun decide(source: RouteDecisionSource): PortOutcome =
        when (source) {
            is RouteDecisionSource.WorkerOutput -> resolveWorkerOutput(source)
            is RouteDecisionSource.PinnedArtifact,
            is RouteDecisionSource.ProjectPath,
            ->
                RouteSourceResolver(
                    projectDir,
                    if (source is RouteDecisionSource.PinnedArtifact) {
                        // Only the single referenced pin is resolved, and RouteSourceResolver
                        // receives whatever list the resolver returns for it.
                        pinnedArtifactResolver(listOf(source.ref))
                    } else {
                        // A project path source gets an empty pinned list.
                        emptyList()
                    },
                ).decide(source)
        }

    private fun resolveWorkerOutput(output: RouteDecisionSource.WorkerOutput): PortOutcome {
        // The manifest is fetched once per call, so status, output manifests and runId all come
        // from the same returned object.
        val manifest = manifestProvider()
        // If several states share the worker id, the first one wins.
        val state =
            manifest.workerStates.firstOrNull { it.workerId == output.ref.workerId }
                ?: return PortOutcome.PortUnavailable(
                    "ROUTE_SOURCE_WORKER_UNKNOWN",
                    "Route source worker is not part of this run.",
                )
        // Only SUCCEEDED and PARTIAL_SUCCESS continue. PENDING and RUNNING give PortWaiting,
        // SKIPPED and REUSED share one code, and any other status builds its code from the enum
        // name, so a status named X yields ROUTE_SOURCE_X.
        if (state.status !in setOf(WorkerRunStatus.SUCCEEDED, WorkerRunStatus.PARTIAL_SUCCESS)) {
            return when (state.status) {
                WorkerRunStatus.PENDING, WorkerRunStatus.RUNNING -> PortOutcome.PortWaiting(output.ref.workerId)
                WorkerRunStatus.SKIPPED, WorkerRunStatus.REUSED ->
                    PortOutcome.PortUnavailable("ROUTE_SOURCE_SKIPPED", "Route source worker output is unavailable.")
                else ->
                    PortOutcome.PortUnavailable(
                        "ROUTE_SOURCE_${state.status.name}",
                        "Route source worker output is unavailable.",
                    )
            }
        }
        // A missing output manifest for the worker and a missing entry for the port both end as
        // PortInvalidContract.
        val portManifest =
            manifest.outputManifests.firstOrNull { it.workerId == output.ref.workerId }?.outputsByPort?.get(output.ref.outputPortId)
                ?: return PortOutcome.PortInvalidContract(
                    listOf("Route source output port has no validated output manifest."),
                )
        // The returns inside map leave resolveWorkerOutput at the first artifact that is outside
        // the run or missing, so no partial list is ever produced. An empty artifact list still
        // yields PortReady with no artifacts.
        val artifacts =
            portManifest.artifacts.map { artifact ->
                val file =
                    requireWithinRun(File(artifact.path))
                        ?: return PortOutcome.PortFailed(
                            "ROUTE_SOURCE_OUTSIDE_RUN",
                            "Validated Route source is outside this run.",
                        )
                if (!file.exists()) {
                    return PortOutcome.PortUnavailable(
                        "ROUTE_SOURCE_NOT_FOUND",
                        "Validated Route source no longer exists.",
                    )
                }
                RouteArtifact(artifact.id, file, artifact.kind, artifact.format?.id)
            }
        // For runId r1, worker w and port out, the id is run:r1:worker:w:port:out.
        return PortOutcome.PortReady("run:${manifest.runId}:worker:${output.ref.workerId}:port:${output.ref.outputPortId}", artifacts)
    }

    /**
     * Both paths are canonicalized first, so .. segments and symlinks are followed before the
     * prefix test. Path.startsWith compares whole name elements, so /run2 does not match root
     * /run. The root itself is rejected. A relative artifact path resolves against the process
     * working directory, not runDir. Any exception from canonicalization yields null.
     */
    private fun requireWithinRun(file: File): File? =
        runCatching {
            val root = runDir.canonicalFile
            val canonical = file.canonicalFile
            canonical.takeIf { it != root && canonical.toPath().startsWith(root.toPath()) }
        }.getOrNull()
}
