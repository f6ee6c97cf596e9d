/*
 * Holds the settings for exporting a workflow package: which credentials and files to clear or
 * include, how parameters flagged as suspicious are allowed, kept or refused, the package slugs,
 * and replaceable functions that resolve pinned artifact files and supply fallback schemas.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

/**
 * Every field has a default, so WorkflowExportOptions() can be used as is; packageFileNames stays
 * null unless a FileNameResolver is passed.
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
    val resolvePinnedFile: (PinnedArtifactRef) -> File = ::defaultResolvePinnedFile,
    val schemaFallback: (String, Int) -> WorkerPluginSchema = ::defaultSchemaFallback,
    val schemaFallbackProblem: (String, Int) -> String =
        ::defaultSchemaFallbackProblem,
    val packageFileNames: FileNameResolver? = null,
) {
    companion object
}
