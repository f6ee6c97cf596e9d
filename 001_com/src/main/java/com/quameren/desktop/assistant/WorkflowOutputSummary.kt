/*
 * Renders the scanner's summary as plain text: the workflow folder, the latest run, all runs, and
 * then one line per worker. Each worker line gives its path, whether it exists, its file and
 * folder counts and an optional sample of names. The final trim removes the trailing newline.
 */
package com.quameren.desktop.assistant

data class WorkflowOutputSummary(
    val workflowDirRelativePath: String,
    val latestRunRelativePath: String?,
    val runRelativePaths: List<String>,
    val workerOutputs: List<WorkerOutputSummary>
) {
    fun describe(): String = buildString {
        appendLine("Workflow directory: $workflowDirRelativePath")
        appendLine("Latest run: ${latestRunRelativePath ?: "none found"}")
        // An empty run list prints "none" rather than an empty value.
        appendLine("Runs found: ${runRelativePaths.ifEmpty { listOf("none") }.joinToString()}")
        appendLine("Worker output folders:")
        if (workerOutputs.isEmpty()) {
            appendLine("none")
        } else {
            workerOutputs.forEach { worker ->
                val sample = worker.sampleChildren
                    .takeIf { it.isNotEmpty() }
                    ?.let { " sample=${it.joinToString()}" }
                    .orEmpty()
                appendLine(
                    "- ${worker.workerDisplayName}: ${worker.relativePath} exists=${worker.exists} files=${worker.fileCount} folders=${worker.folderCount}$sample"
                )
            }
        }
        appendLine("Only names, paths, counts, and folder metadata are included. File contents are not included.")
    }.trim()
}
