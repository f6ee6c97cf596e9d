/*
 * Holds the outcome of a project operation and renders it as a plain-text report. The record
 * carries optional sections: a project list, a file listing, a single file snapshot and a project
 * datastore summary. asText writes the message first, then each present section in a fixed order,
 * and the error code last. Null fields and empty lists add no lines, so a result holding only a
 * message renders as that message alone.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpProjectResult(
    val ok: Boolean,
    val message: String,
    val errorCode: String? = null,
    val currentProjectId: String? = null,
    val projects: List<IpekMcpProjectSummary> = emptyList(),
    val files: List<IpekMcpProjectFileEntry> = emptyList(),
    /** True if more file entries exist than are listed in [files]. */
    val filesTruncated: Boolean = false,
    val file: IpekMcpProjectFileContent? = null,
    val projectData: IpekMcpDatastoreSummary? = null,
) {
    /**
     * The final trim() drops the newline left by the last appendLine, along with any leading
     * whitespace in message.
     */
    fun asText(): String = buildString {
        appendLine(message)
        if (currentProjectId != null) appendLine("Current project ID: $currentProjectId")
        if (projects.isNotEmpty()) {
            appendLine("Projects:")
            projects.forEach { project ->
                appendLine(
                    "- ${project.id}: ${project.name}${if (project.isCurrent) " (current)" else ""}, " +
                        "workflows=${project.workflowCount}, path=${project.folderPath}",
                )
            }
        }
        if (files.isNotEmpty()) {
            appendLine("Files:")
            files.forEach { entry ->
                val size = entry.sizeBytes?.let { " ($it bytes)" } ?: ""
                // A null sizeBytes adds no suffix; for example, sizeBytes 120 for path a.txt
                // renders "- [kind] a.txt (120 bytes)".
                appendLine("- [${entry.kind}] ${entry.path}$size")
            }
            // The truncation note is printed only inside a non-empty listing, so it never appears
            // when files is empty.
            if (filesTruncated) {
                appendLine("NOTE: listing truncated — more entries exist than shown.")
            }
        }
        val fileSnapshot = file
        if (fileSnapshot != null) {
            appendLine("File: ${fileSnapshot.path} (${fileSnapshot.totalBytes} bytes, sha256=${fileSnapshot.sha256})")
            if (fileSnapshot.truncated) {
                appendLine("NOTE: content truncated to the first bytes — the full file is larger.")
            }
            // When content is null, only the header line and any truncation note are written.
            val content = fileSnapshot.content
            if (content != null) {
                appendLine("--- content (${fileSnapshot.encoding}) ---")
                appendLine(content)
            }
        }
        if (projectData != null) {
            if (projectData.initialized) {
                appendLine(
                    "Project DB: initialized, ${projectData.tableCount} table(s), " +
                        "data revision ${projectData.dataRevision}, schema revision ${projectData.schemaRevision}, " +
                        "integrity=${projectData.integrityStatus}",
                )
                if (projectData.tables.isNotEmpty()) {
                    // Each table renders as "name (owner)", with a null owner shown as "unowned".
                    // The ellipsis is added after the joined list only when tablesTruncated is
                    // set.
                    appendLine(
                        "Project DB tables: " +
                            projectData.tables.joinToString(", ") { table ->
                                "${table.name} (${table.owner ?: "unowned"})"
                            } + if (projectData.tablesTruncated) ", …" else "",
                    )
                }
                appendLine("Call inspect_project_datastore before answering questions about Project Data or creating/changing a datastore-aware worker.")
            } else {
                appendLine("Project DB: not initialized for this project.")
            }
        }
        // The error code comes after any partial data, so a failed result can still show the
        // sections it filled.
        if (errorCode != null) {
            appendLine("Error code: $errorCode")
        }
    }.trim()
}
