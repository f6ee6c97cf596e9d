/*
 * Holds the serializable result of a marketplace call and renders it as plain text. Three optional
 * sections sit beside the status fields: search matches, one listing's detail, and an install
 * report. asText writes them in a fixed order: message, catalog availability, matches, listing,
 * install, then error code. It skips a section when its field is null or its list is empty, so one
 * type can report a search, a detail lookup or an install.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpMarketplaceResult(
    val ok: Boolean,
    val message: String,
    val responseView: String = "compact",
    val errorCode: String? = null,
    val availability: String? = null,
    val totalMatches: Int? = null,
    val returned: Int? = null,
    val truncated: Boolean = false,
    val readmesSearched: Int? = null,
    val items: List<IpekMcpMarketplaceItem> = emptyList(),
    val listing: IpekMcpMarketplaceListingDetail? = null,
    val install: IpekMcpMarketplaceInstallReport? = null,
) {
    /**
     * Every appended line ends in a newline, and the final trim drops the last one. If message is
     * empty, the trim also drops the leading newline.
     */
    fun asText(): String = buildString {
        append(message)
        append('\n')
        // Availability gets its own line only when it is non-null; otherwise nothing is written
        // for it.
        availability?.let { append("Catalog availability: $it").append('\n') }

        if (items.isNotEmpty()) {
            append("Matches:").append('\n')
            items.forEach { item ->
                append("- [${item.kind}] ${item.displayName} v${item.latestVersion} (${item.state})")
                item.installedVersion?.let { append(" installed=v$it") }
                if (item.validated) append(" validated")
                append(" · ${item.category}")
                item.workerCount?.let { append(" · $it workers") }
                if (item.matchedFields.isNotEmpty()) {
                    append(" · matched=${item.matchedFields.joinToString(",")}")
                }
                append(" · id=${item.id}").append('\n')
            }
            // The truncation notice sits inside the non-empty items branch, so it never appears
            // when there are no matches. It reads, for example, "truncated to 20 of 57 matches".
            if (truncated) {
                append("… truncated to $returned of $totalMatches matches; raise limit or refine the query.")
                    .append('\n')
            }
        }

        listing?.let { detail ->
            append("Listing: [${detail.item.kind}] ${detail.item.displayName} v${detail.item.latestVersion} (${detail.item.state}) id=${detail.item.id}")
                .append('\n')
            // The validated marker is appended inside the publisher branch, so a validated listing
            // without a publisher shows no marker.
            detail.publisher?.let {
                append("Publisher: $it")
                if (detail.item.validated) append(" (Validated by Ipek)")
                append('\n')
            }
            detail.license?.let { append("License: $it").append('\n') }

            if (detail.inputPorts.isNotEmpty()) {
                append("Input ports:\n${detail.inputPorts.joinToString("\n") { "- $it" }}").append('\n')
            }
            if (detail.outputPorts.isNotEmpty()) {
                append("Output ports:\n${detail.outputPorts.joinToString("\n") { "- $it" }}").append('\n')
            }
            if (detail.parameters.isNotEmpty()) {
                append("Parameters:\n${detail.parameters.joinToString("\n") { "- $it" }}").append('\n')
            }
            if (detail.dependencies.isNotEmpty()) {
                append("Dependencies (exact pinned versions; missing ones download on Add):").append('\n')
                detail.dependencies.forEach { dependency ->
                    val label = dependency.displayName.ifBlank { dependency.pluginId }
                    append("- $label ${dependency.pluginId} v${dependency.version}")
                        .append(if (dependency.installed) " (installed)" else " (will download)")
                        .append('\n')
                }
            }
            if (detail.graphEdges.isNotEmpty()) {
                append("Graph:\n${detail.graphEdges.joinToString("\n") { "- $it" }}").append('\n')
            }
            if (detail.requiredCredentials.isNotEmpty()) {
                append("Required credentials after Add:\n${detail.requiredCredentials.joinToString("\n") { "- $it" }}")
                    .append('\n')
            }

            // The README and source sections each start with an extra blank line to set these long
            // blocks apart from the short field lines above.
            detail.readme?.let {
                append('\n')
                append("README:").append('\n')
                append(it).append('\n')
                if (detail.readmeTruncated) append("… README truncated.").append('\n')
            }
            detail.sourceCode?.let {
                append('\n')
                append("Source code (hash-verified catalog sidecar; secrets redacted):").append('\n')
                append(it).append('\n')
                if (detail.sourceCodeTruncated) append("… source truncated.").append('\n')
            }
        }

        install?.let { report ->
            append("[${report.kind}] ${report.displayName.ifBlank { report.id }} (${report.id})")
            report.versionNumber?.let { append(" v$it") }
            append(
                when {
                    report.alreadyInstalled -> " — already installed; nothing downloaded."
                    report.wasUpdate -> " — updated to the newer catalog version."
                    else -> " — installed."
                }
            ).append('\n')
            report.workflowId?.let { append("Added to workflow: $it").append('\n') }
            if (report.addedWorkerIds.isNotEmpty()) {
                append("Added workers: ${report.addedWorkerIds.joinToString(", ")}").append('\n')
            }
            if (report.dependencies.isNotEmpty()) {
                append("Dependencies:\n${report.dependencies.joinToString("\n") { "- $it" }}").append('\n')
            }
            report.sampleImportDir?.let { append("Sample files copied to: $it").append('\n') }
            if (report.requiredCredentials.isNotEmpty()) {
                append("Credentials still needed before this can run (enter them in the Ipek UI — MCP cannot set them):\n")
                    .append(report.requiredCredentials.joinToString("\n") { "- $it" })
                    .append('\n')
            }
            if (report.warnings.isNotEmpty()) {
                append("Warnings:\n${report.warnings.joinToString("\n") { "- $it" }}").append('\n')
            }
        }

        // The error code is written last, after any sections that were rendered, so it can follow
        // a partial listing or install report.
        errorCode?.let { append("Error code: $it").append('\n') }
    }.trim()
}
