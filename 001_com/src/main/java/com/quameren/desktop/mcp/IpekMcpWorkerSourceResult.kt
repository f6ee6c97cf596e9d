/*
 * Defines one serializable result record holding an ok flag and a message, plus optional payloads
 * for worker source operations: source content with character offsets and counts, hashes and
 * redactions, edit outcomes, catalog pages, file, source and version lists, and build, install,
 * task and test summaries. Only ok and message have no defaults, so when kotlinx.serialization
 * decodes this class, every other property may be absent from the input and falls back to null,
 * false or an empty list.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Serialized keys follow the property names, so renaming a property changes the wire format; a new
 * property given a default still decodes from inputs that lack it.
 */
@Serializable
internal data class IpekMcpWorkerSourceResult(
    val ok: Boolean,
    val message: String,
    val errorCode: String? = null,
    val sourceId: String? = null,
    val pluginId: String? = null,
    val displayName: String? = null,
    val path: String? = null,
    val pathLabel: String? = null,
    val sourceRevision: String? = null,
    val content: String? = null,
    val contentHash: String? = null,
    val contentRedacted: Boolean = false,
    val redactions: List<IpekMcpSourceRedaction> = emptyList(),
    val contentTruncated: Boolean = false,
    val contentOffsetChars: Int? = null,
    val contentReturnedChars: Int? = null,
    val contentTotalChars: Int? = null,
    val contentNextOffsetChars: Int? = null,
    val expectedHash: String? = null,
    val appliedEdits: Int? = null,
    val contractChanges: IpekMcpContractChanges? = null,
    val failedEditIndex: Int? = null,
    val matchCount: Int? = null,
    val catalogWorkers: List<IpekMcpWorkerCatalogSummary> = emptyList(),
    val catalogTotal: Int? = null,
    val catalogOffset: Int? = null,
    val catalogNextOffset: Int? = null,
    val workerContract: IpekMcpWorkerContract? = null,
    val nextActions: List<String> = emptyList(),
    val files: List<IpekMcpSourceFileInfo> = emptyList(),
    val filesTruncated: Boolean = false,
    val sources: List<IpekMcpWorkerSourceSummary> = emptyList(),
    val versions: List<IpekMcpWorkerVersionSummary> = emptyList(),
    val preview: IpekMcpWorkerPreview? = null,
    val build: IpekMcpWorkerBuildSummary? = null,
    val install: IpekMcpWorkerInstallSummary? = null,
    val task: IpekMcpWorkerTaskSummary? = null,
    val tasks: List<IpekMcpWorkerTaskSummary> = emptyList(),
    val diagnostics: IpekMcpWorkerBuildDiagnostics? = null,
    val buildEnvironment: IpekMcpWorkerBuildEnvironment? = null,
    val installedCode: IpekMcpInstalledWorkerCode? = null,
    val versionUsage: List<IpekMcpWorkerVersionUsage> = emptyList(),
    val test: IpekMcpWorkerTestSummary? = null,
    val tests: IpekMcpWorkerTestsSummary? = null,
)
