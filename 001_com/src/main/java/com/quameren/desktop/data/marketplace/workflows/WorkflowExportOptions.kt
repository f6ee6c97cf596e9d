package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

/**
 * Every field has a default, so WorkflowExportOptions() means no credential clearing, no extra
 * files and pin or schema lookups that always return null.
 */
data class WorkflowExportOptions(
    val clearLocalCredentials: Boolean = false,
    val allowSuspiciousParams: Set<String> = emptySet(),
    val includeInputFiles: Boolean = false,
    val includeExternalFiles: Boolean = false,
    val keepSuspiciousParams: Boolean = false,
    val refuseSuspiciousParams: Boolean = false,
    val packageWorkflowSlug: String = "workflow",
    val importFolderSlug: String = "package",
    /** Resolves a pinned artifact to a local file, or null when none is available. */
    val resolvePinnedFile: (PinnedArtifactRef) -> File? = { null },
    /** Schema fallback for a worker pin, or null when none is available. */
    val schemaFallback: (workerSlug: String, version: Int) -> WorkerPluginSchema? = { _, _ -> null },
    val schemaFallbackProblem: (workerSlug: String, version: Int) -> String? = { _, _ -> null },
    val packageFileNames: NameAllocator? = null,
    val handover: Boolean = false,
    val handoverPins: List<PortablePinnedArtifact> = emptyList(),
) {
    // Empty, but gives extension functions a WorkflowExportOptions.Companion receiver.
    companion object
}
