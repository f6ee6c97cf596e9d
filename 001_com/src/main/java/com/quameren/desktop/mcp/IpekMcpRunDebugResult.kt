/*
 * Holds the outcome of one run or debug request: a required success flag and message, plus
 * optional sections for prepared runs, run lists, run detail, logs, artifacts, run plans, tasks
 * and diagnosis. Serialization support lets the object be sent as structured data, and asText
 * turns the same fields into readable lines. Each section is written only when its field is
 * non-null or its list is non-empty, and always in the fixed order of the method body. A caller
 * fills only the sections it needs and leaves the rest at their defaults.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionRecord
import kotlinx.serialization.Serializable

/**
 * Every property except ok and message has a default of null, an empty list or "compact", so a
 * result can be built with just the fields that apply to it.
 */
@Serializable
data class IpekMcpRunDebugResult(
    val ok: Boolean,
    val message: String,
    val responseView: String = "compact",
    val workflowId: String? = null,
    val workflowName: String? = null,
    val runId: String? = null,
    val runPath: String? = null,
    val status: String? = null,
    val errorCode: String? = null,
    val preparedRun: IpekMcpPreparedRun? = null,
    val runs: List<IpekMcpRunSummary> = emptyList(),
    val run: IpekMcpRunDetail? = null,
    val logs: IpekMcpRunLogSummary? = null,
    val workerIo: IpekMcpWorkerIoSummary? = null,
    val artifactPreview: IpekMcpArtifactPreviewSummary? = null,
    val artifactBytes: IpekMcpArtifactBytesSummary? = null,
    val debugArtifacts: IpekMcpDebugArtifactList? = null,
    val promotion: ArtifactPromotionRecord? = null,
    val runPlan: IpekMcpRunPlanSummary? = null,
    val pinnedArtifacts: List<IpekMcpPinnedArtifactSummary> = emptyList(),
    val runControl: IpekMcpRunControlSummary? = null,
    val task: IpekMcpRunTaskSummary? = null,
    val tasks: List<IpekMcpRunTaskSummary> = emptyList(),
    val diagnosis: IpekMcpRunDiagnosis? = null,
    val validation: IpekMcpValidationResult? = null,
    val recentRunDurationsMs: List<Long> = emptyList(),
    val items: IpekMcpRunItemsPage? = null,
    val itemRetry: IpekMcpItemRetryPlan? = null,
) {
    /**
     * The message is always the first line, and each later block depends only on its own field.
     * The final trim() removes the trailing newline that appendLine leaves after the last line, as
     * well as any leading whitespace in message.
     */
    fun asText(): String = buildString {
        appendLine(message)
        workflowId?.let { appendLine("Workflow ID: $it") }
        workflowName?.let { appendLine("Workflow: $it") }
        runId?.let { appendLine("Run ID: $it") }
        runPath?.let { appendLine("Run path: $it") }
        status?.let { appendLine("Status: $it") }
        errorCode?.let { appendLine("Error code: $it") }
        // Validation is shown as one line. For example, valid=false with 2 errors and 1 warning
        // gives "Validation: has errors (2 errors, 1 warnings)".
        validation?.let {
            appendLine(
                "Validation: ${if (it.valid) "valid" else "has errors"} " +
                    "(${it.errors} errors, ${it.warnings} warnings)",
            )
        }
        // Durations are whole seconds from integer division, so 61500 ms shows as "61s" and 999 ms
        // as "0s". joinToString separates them with ", " and keeps the list order.
        if (recentRunDurationsMs.isNotEmpty()) {
            appendLine(
                "Recent run durations (newest first): " +
                    recentRunDurationsMs.joinToString { "${it / 1000}s" } +
                    " — wait with wait_for_run_task (at most 50s per call) and call it again " +
                    "until the run finishes; a total well past the newest duration suggests a hung run.",
            )
        }
        preparedRun?.let {
            appendLine("Predicted next run: ${it.predictedRunId}")
            appendLine("Predicted path: ${it.predictedRunPath}")
            appendLine("Prepared run format: ${it.formatVersion}")
            appendLine("Workflow revision: ${it.workflowRevision}")
            appendLine("Run specification hash: ${it.runSpecHash}")
            appendLine("Can run: ${it.canRun}")
            // The reliability header and its lines appear only when there are policies. A null
            // silenceWarningSeconds is shown as "worker default" rather than "null".
            if (it.executionPolicies.isNotEmpty()) {
                appendLine("Execution reliability:")
                it.executionPolicies.forEach { policy ->
                    appendLine(
                        "- ${policy.workerId} (${policy.displayName}): " +
                            "stall=${policy.stallTimeoutMode}/${policy.stallTimeoutSeconds}s, " +
                            "total=${policy.totalTimeoutMode}/${policy.totalTimeoutSeconds}s, " +
                            "silenceWarning=${policy.silenceWarningSeconds ?: "worker default"}",
                    )
                }
            }
        }
        if (runs.isNotEmpty()) {
            appendLine("Runs:")
            runs.forEach {
                appendLine("- ${it.runId}: ${it.status}, startedBy=${it.startedBy}, artifacts=${it.artifactCount}, path=${it.runPath}")
            }
        }
        // A primary output with port label "out" reads "Name / out — 3 artifact(s)". When explicit
        // is false, " [default: last step]" is added. Only the first artifact path is shown as the
        // result file.
        run?.let { detail ->
            detail.primaryOutput?.let { summary ->
                val portSuffix = summary.outputPortLabel?.let { " / $it" } ?: ""
                val defaultSuffix = if (summary.explicit) "" else " [default: last step]"
                appendLine(
                    "Primary output: ${summary.workerName}$portSuffix — " +
                        "${summary.artifactCount} artifact(s)$defaultSuffix",
                )
                summary.artifactPaths.firstOrNull()?.let { appendLine("Result file: $it") }
            }
            // Once run detail is present, the "Workers:" header is written even if the worker list
            // is empty.
            appendLine("Workers:")
            detail.workers.forEach {
                // Activity fields are added only when the activity reports isAvailable. Otherwise
                // the suffix is an empty string and the line ends at the status or error.
                val activity = it.activity.takeIf { activity -> activity.isAvailable }
                val activitySuffix = activity?.let { summary ->
                    ", activity=${summary.status}, " +
                        "lastEventAt=${summary.lastActivityAt}, " +
                        "bytes=${summary.byteCount}, events=${summary.eventCount}"
                }.orEmpty()
                appendLine("- ${it.workerId} (${it.displayName}): ${it.status}$activitySuffix${it.error?.let { error -> " - $error" } ?: ""}")
            }
        }
        logs?.let {
            // Shows returned lines over total lines, such as "200/5000 (tail)" when truncated is
            // set. The log text itself is skipped when it is blank.
            appendLine("Logs: ${it.returnedLines}/${it.totalLines}${if (it.truncated) " (tail)" else ""}")
            if (it.text.isNotBlank()) {
                appendLine(it.text)
            }
        }
        workerIo?.let {
            appendLine("Worker IO summaries: ${it.workers.size}")
            it.workers.forEach { worker ->
                appendLine(
                    "- ${worker.workerId}: inputs=${worker.inputPorts.size}, outputs=${worker.outputPorts.size}, " +
                        "artifacts=${worker.outputArtifactCount}",
                )
            }
        }
        itemRetry?.let {
            appendLine(
                "Item retry: re-run ${it.retryCount}, reuse ${it.reusableCount} " +
                    "from ${it.sourceRunId} (worker ${it.workerId} / ${it.workerName})",
            )
            // Warnings are listed before blockers, and blockers carry the "BLOCKED:" prefix so
            // they stand out in the list.
            it.warnings.forEach { warning -> appendLine("- $warning") }
            it.blockers.forEach { blocker -> appendLine("- BLOCKED: $blocker") }
        }
        artifactPreview?.let {
            // A null sizeBytes is shown as "unknown" rather than "null".
            appendLine("Artifact: ${it.artifact.id} (${it.artifact.kind}, ${it.artifact.sizeBytes ?: "unknown"} bytes)")
            appendLine("Preview available: ${it.previewAvailable}")
            appendLine("Bytes read: ${it.bytesRead}/${it.maxBytes}")
            appendLine("Truncated: ${it.truncated}")
            it.skippedReason?.let { reason -> appendLine("Skipped reason: $reason") }
            it.text?.let { text ->
                appendLine("Preview:")
                appendLine(text)
            }
        }
        artifactBytes?.let {
            appendLine("Artifact bytes: ${it.artifactId} (${it.runRelativePath})")
            appendLine("Total bytes: ${it.totalBytes}, sha256: ${it.sha256}")
            appendLine("Chunk: offset=${it.offset}, bytesRead=${it.bytesRead}, truncated=${it.truncated}")
            appendLine("Base64:")
            // The base64 chunk is written in full on its own line, after the offset and length
            // details that describe it.
            appendLine(it.base64)
        }
        debugArtifacts?.let {
            // A "+" after the count, such as "3+", shows that the list was truncated and more
            // debug artifacts exist.
            appendLine("Debug artifacts for ${it.workerId}: ${it.artifacts.size}${if (it.truncated) "+" else ""}")
            it.artifacts.forEach { artifact ->
                appendLine("- ${artifact.id}: ${artifact.runRelativePath} (${artifact.sizeBytes} bytes)")
            }
        }
        promotion?.let {
            appendLine("Saved project artifact: ${it.destinationRelativePath}")
            appendLine("Content sha256: ${it.contentSha256}")
            appendLine("Promotion provenance: ${it.runId}/${it.workerId}.${it.outputPortId}")
        }
        // An explicit runPlan takes precedence over the plan inside preparedRun, so the plan
        // section is written at most once.
        val plan = runPlan ?: preparedRun?.runPlan
        plan?.let {
            appendLine("Run plan (dry run — nothing executed):")
            // joinToString on an empty list yields "", which ifEmpty turns into "none". Non-empty
            // lists are joined with ", ".
            appendLine("- executable: ${it.executableWorkerIds.joinToString().ifEmpty { "none" }}")
            appendLine("- reused: ${it.reusedWorkerIds.joinToString().ifEmpty { "none" }}")
            appendLine("- skipped: ${it.skippedWorkerIds.joinToString().ifEmpty { "none" }}")
            appendLine("- blocked: ${it.blockedWorkerIds.joinToString().ifEmpty { "none" }}")
            // Hard stops are labelled "BLOCKER" and advisories "warning", and hard stops are
            // always listed first.
            it.hardStops.forEach { issue ->
                appendLine("- BLOCKER ${issue.workerId}: ${issue.message}")
            }
            it.advisories.forEach { issue ->
                appendLine("- warning ${issue.workerId}: ${issue.message}")
            }
        }
        if (pinnedArtifacts.isNotEmpty()) {
            appendLine("Pinned artifacts:")
            pinnedArtifacts.forEach {
                appendLine("- ${it.id}: ${it.ref.runId}/${it.ref.workerId}.${it.ref.outputPortId}/${it.ref.artifactManifestId} -> ${it.path}")
            }
        }
        runControl?.let {
            // Every run-control line is printed, whatever the enabled state, so reason and
            // suggested action also appear when control is disabled.
            appendLine("Run control: ${if (it.enabled) "enabled" else "disabled"}")
            appendLine("Can start run: ${it.canStartRun}")
            appendLine("Can stop run: ${it.canStopRun}")
            appendLine("Requires app confirmation: ${it.requiresAppConfirmation}")
            appendLine("Requires agent acknowledgement: ${it.requiresAgentAcknowledgement}")
            appendLine("Reason: ${it.reason}")
            appendLine("Suggested action: ${it.suggestedAction}")
        }
        task?.let {
            appendLine("Task: ${it.taskId}")
            appendLine("Task status: ${it.status}")
            appendLine("Task message: ${it.message}")
            // Each optional task field adds its line only when it is non-null.
            it.runId?.let { runId -> appendLine("Task run ID: $runId") }
            it.runPath?.let { runPath -> appendLine("Task run path: $runPath") }
            it.error?.let { error -> appendLine("Task error: $error") }
            it.errorCode?.let { errorCode -> appendLine("Task error code: $errorCode") }
            it.failedWorkerId?.let { workerId -> appendLine("Failed worker: $workerId") }
            it.failurePhase?.let { phase -> appendLine("Failure phase: $phase") }
            it.causeClass?.let { cause -> appendLine("Cause class: $cause") }
            it.recommendedAction?.let { action -> appendLine("Recommended action: $action") }
            it.activeWorkerId?.let { workerId -> appendLine("Active worker: $workerId") }
            // The age comes from the task summary itself, while status, time, bytes and events
            // come from its workerActivity.
            it.workerActivity?.let { activity ->
                appendLine(
                    "Worker activity: ${activity.status}, " +
                        "lastActivityAgeSeconds=${it.lastActivityAgeSeconds}, " +
                        "lastEventAt=${activity.lastActivityAt}, bytes=${activity.byteCount}, " +
                        "events=${activity.eventCount}",
                )
            }
        }
        if (tasks.isNotEmpty()) {
            appendLine("Tasks:")
            tasks.forEach {
                // A task that has no runId yet is shown with "pending".
                appendLine("- ${it.taskId}: ${it.workflowName}, ${it.status}, run=${it.runId ?: "pending"}")
            }
        }
        // Diagnosis has no header line of its own. Each subsection writes its header only when its
        // list is non-empty.
        diagnosis?.let {
            it.runError?.let { error -> appendLine("Run error: $error") }
            if (it.failedWorkers.isNotEmpty()) {
                appendLine("Failed workers:")
                it.failedWorkers.forEach { worker ->
                    appendLine("- ${worker.workerId}: ${worker.error ?: worker.status}")
                }
            }
            if (it.errorLogLines.isNotEmpty()) {
                appendLine("Recent error logs:")
                it.errorLogLines.forEach { line -> appendLine("- ${line.message}") }
            }
            if (it.suggestedNextSteps.isNotEmpty()) {
                appendLine("Suggested next steps:")
                it.suggestedNextSteps.forEach { step -> appendLine("- $step") }
            }
        }
    }.trim()
}
