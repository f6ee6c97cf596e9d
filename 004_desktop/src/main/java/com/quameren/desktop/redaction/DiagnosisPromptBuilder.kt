/*
 * Turns the selected workflow, per-worker editor states and visible logs into a plain-text bullet
 * list. The output is a header plus either one no-workflow line or worker problems, warning/error
 * logs and a closing instruction. Error texts, worker output and log messages pass through one
 * shared Redactor.
 */
package com.quameren.desktop.redaction

import com.quameren.desktop.domain.logging.LogLevel
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.workerplugin.sdk.domain.WorkerStatus

/**
 * Builds the failure diagnosis prompt from worker states and visible logs, redacting
 * error texts, recent output and log messages.
 */
class DiagnosisPromptBuilder {
    private val redactor = Redactor()

    fun buildPrompt(
        selectedWorkflow: Workflow?,
        workerStates: Collection<EditorState>,
        visibleLogs: List<UiLogEntry>,
    ): String = buildString {
        appendLine("Failure diagnosis signals:")
        // With no workflow, worker states and logs are ignored entirely.
        if (selectedWorkflow == null) {
            appendLine("- No selected workflow.")
        } else {
            appendLine("- Workflow: ${selectedWorkflow.name}")
            // Any state carrying an error counts, whatever its status.
            val problemStates = workerStates.filter {
                it.status == WorkerStatus.FAILED || it.status == WorkerStatus.CANCELLED || it.error != null
            }
            if (problemStates.isEmpty()) {
                appendLine("- No worker is currently marked FAILED or CANCELLED.")
            } else {
                appendLine("- Failed/cancelled workers:")
                problemStates.forEach { state ->
                    val worker = selectedWorkflow.workers.find { it.id == state.workerId }
                    // Falls back to the raw worker id when no workflow worker matches.
                    val name = worker?.effectiveDisplayName ?: state.workerId
                    appendLine("  - $name: status=${state.status}, error=${state.error?.let(redactor::redact) ?: "none"}, recent=${state.logs.takeLast(5).joinToString(" | ") { redactor.redact(it) }}")
                }
            }

            // Filtering comes before takeLast, so with 100 matching entries only the final 40 in
            // list order are written.
            val importantLogs = visibleLogs.filter {
                it.type == LogLevel.ERROR || it.type == LogLevel.WARNING
            }.takeLast(40)
            if (importantLogs.isEmpty()) {
                appendLine("- No ERROR or WARNING logs are currently visible.")
            } else {
                appendLine("- Recent ERROR/WARNING logs:")
                importantLogs.forEach { log ->
                    appendLine("  - [${log.formatTimestamp()}] [${log.type.label}] ${log.tags.joinToString(",")}: ${redactor.redact(log.message)}")
                }
            }
            appendLine("Use these signals to suggest likely causes and manual next steps. Do not claim file contents were inspected.")
        }
    }.trim()
}
