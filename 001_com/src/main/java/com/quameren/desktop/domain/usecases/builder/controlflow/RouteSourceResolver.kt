/*
 * Turns a route decision source into a PortOutcome for preview. A pinned artifact is looked up
 * among the registered pins given at construction, a project path is checked and then resolved
 * under the project root, and current-run worker output is always reported unavailable. Both
 * file-backed branches go through canonicalWithinRoot before any existence check, so a path that
 * escapes the root is reported as outside the project even when it does not exist. A ready outcome
 * carries a key starting with "pin:" or "project:" and exactly one RouteArtifact.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.usecases.builder.controlflow.PortOutcome.PortInvalidContract
import com.quameren.desktop.domain.usecases.builder.controlflow.PortOutcome.PortReady
import com.quameren.desktop.domain.usecases.builder.controlflow.PortOutcome.PortUnavailable
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File

/**
 * Resolves a route decision source to the artifacts it points at inside the
 * project root.  Current-run worker output is unavailable during preview.
 */
class RouteSourceResolver(
    private val root: File,
    private val artifacts: List<PinnedArtifact>,
) : RouteDecider {
    override fun decide(source: RouteDecisionSource): PortOutcome = when (source) {
        is RouteDecisionSource.PinnedArtifact -> {
            // A pin is matched only by comparing its toRef() with the source's ref, and the first
            // match wins; the early return leaves decide, not just this branch.
            val artifact = artifacts.find { it.toRef() == source.ref }
                ?: return PortUnavailable(
                    "PIN_NOT_FOUND",
                    "This retained artifact is not a registered pin. Call pin_output_artifact with its runId, workerId, outputPortId, and artifactManifestId, then preview again.",
                )
            // The pin's stored path is used as given, so an absolute path outside the root is
            // rejected here.
            val file = canonicalWithinRoot(File(artifact.path))
                ?: return PortUnavailable(
                    "SOURCE_OUTSIDE_PROJECT",
                    "Pinned source is outside this project.",
                )
            // Existence is checked after containment because canonicalFile also resolves paths
            // that do not exist.
            if (file.exists().not())
                PortUnavailable("SOURCE_NOT_FOUND", "Pinned source no longer exists.")
            else
                PortReady(
                    "pin:${artifact.id}",
                    listOf(
                        RouteArtifact(
                            artifact.artifactManifestId,
                            file,
                            artifact.kind,
                            artifact.format?.id,
                        ),
                    ),
                )
        }
        is RouteDecisionSource.WorkerOutput ->
            PortUnavailable(
                "CURRENT_RUN_SOURCE_UNAVAILABLE",
                "Current-run worker output is unavailable during preview. Pin a retained run output with pin_output_artifact, then preview with previewSource.type='pinned_artifact'.",
            )
        is RouteDecisionSource.ProjectPath -> {
            // The relative path is checked before it is joined to root, and the containment check
            // below still applies afterwards.
            if (isSafeRelativePath(source.projectRelativePath).not())
                PortUnavailable(
                    "SOURCE_PATH_INVALID",
                    "Project source path is invalid.",
                )
            else {
                val file = canonicalWithinRoot(File(root, source.projectRelativePath))
                    ?: return PortUnavailable(
                        "SOURCE_OUTSIDE_PROJECT",
                        "Project source is outside this project.",
                    )
                when {
                    file.exists().not() ->
                        PortUnavailable(
                            "SOURCE_NOT_FOUND",
                            "Project source no longer exists.",
                        )
                    // Because && binds tighter than ||, each declared kind is paired with its own
                    // check. A FILE source that is now a directory fails here, while any other
                    // kind skips this check.
                    source.kind == ArtifactKind.FILE && file.isFile.not() ||
                        source.kind == ArtifactKind.FOLDER && file.isDirectory.not() ->
                        PortInvalidContract(listOf("Project source kind changed."))
                    else ->
                        PortReady(
                            "project:${source.projectRelativePath}",
                            listOf(
                                RouteArtifact(
                                    source.projectRelativePath,
                                    file,
                                    source.kind,
                                ),
                            ),
                        )
                }
            }
        }
    }

    /**
     * Returns null for the root itself, for anything outside it, and when canonicalization throws.
     * With root /p, the path /p/../etc resolves to /etc and gives null.
     */
    private fun canonicalWithinRoot(file: File): File? =
        runCatching {
            val rootDir = root.canonicalFile
            val target = file.canonicalFile
            // Path.startsWith compares whole name elements, so /proj2 is not counted as inside
            // /proj.
            if (target == rootDir || target.toPath().startsWith(rootDir.toPath()).not()) null else target
        }.getOrNull()
}
