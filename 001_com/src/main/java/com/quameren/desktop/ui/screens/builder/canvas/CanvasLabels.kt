/*
 * Turns canvas enums and format lists into short user-facing strings: a label and a longer
 * description for each worker node status, a type name for an artifact kind and cardinality pair,
 * a compact summary of a format list, and a label for each input source kind. Each function is a
 * pure lookup with no shared state. The status and source `when` expressions have no else branch,
 * so adding an enum constant will not compile until every one of them handles it.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

/**
 * NOT_CONNECTED and BLOCKED both show "Needs setup", so the label alone cannot tell them apart;
 * statusDescription gives each its own text.
 */
internal fun statusLabel(status: WorkerNodeStatus): String = when (status) {
    WorkerNodeStatus.CONFIGURED -> "Ready to run"
    WorkerNodeStatus.WARNING -> "Warning"
    WorkerNodeStatus.NOT_CONNECTED -> "Needs setup"
    WorkerNodeStatus.IDLE -> "Not running"
    WorkerNodeStatus.PENDING -> "Waiting"
    WorkerNodeStatus.RUNNING -> "Running"
    WorkerNodeStatus.SUCCEEDED -> "Succeeded"
    WorkerNodeStatus.PARTIAL_SUCCESS -> "Partially Succeeded"
    WorkerNodeStatus.FAILED -> "Failed"
    WorkerNodeStatus.BLOCKED -> "Needs setup"
    WorkerNodeStatus.WILL_SKIP -> "Will skip"
    WorkerNodeStatus.SKIPPED -> "Skipped"
    WorkerNodeStatus.REUSED -> "Reused"
    WorkerNodeStatus.NOT_SELECTED -> "Not selected"
    WorkerNodeStatus.CANCELLED -> "Cancelled"
}

/**
 * Gives the longer explanation for each status, including whether it applies to design mode,
 * runtime, or both.
 */
internal fun statusDescription(status: WorkerNodeStatus): String = when (status) {
    WorkerNodeStatus.CONFIGURED -> "Design mode: this worker has the required inputs and settings, so it is eligible to run when the workflow starts."
    WorkerNodeStatus.WARNING -> "Design or runtime warning: the worker can usually continue, but there is a compatibility issue or optional input/output problem to inspect."
    WorkerNodeStatus.NOT_CONNECTED -> "Design mode: this worker is missing at least one required input source. Add a file, folder, pinned artifact, or upstream output."
    WorkerNodeStatus.IDLE -> "Runtime view: this worker is not currently executing. In design mode, use Ready to run or Needs setup instead."
    WorkerNodeStatus.PENDING -> "Runtime view: this worker has not started yet. It may be waiting for upstream workers or for the scheduler to launch it."
    WorkerNodeStatus.RUNNING -> "Running: the worker is currently executing."
    WorkerNodeStatus.SUCCEEDED -> "Succeeded: the worker completed and produced the required outputs."
    WorkerNodeStatus.PARTIAL_SUCCESS -> "Partially Succeeded: the worker completed with warnings, usually because optional inputs or outputs were incomplete."
    WorkerNodeStatus.FAILED -> "Failed: the worker attempted to run and ended with an error."
    WorkerNodeStatus.BLOCKED -> "Design or runtime validation found a blocking issue, such as a missing required input, incompatible connection, or invalid setting."
    WorkerNodeStatus.WILL_SKIP -> "Design mode: this worker is outside the assigned run-from-here slice. The next run will skip it unless you reset to root workers or assign a start that reaches this worker."
    WorkerNodeStatus.SKIPPED -> "Skipped: this worker was intentionally not run for the selected execution plan."
    WorkerNodeStatus.REUSED -> "Reused: run/history state where this worker did not execute because a pinned artifact from a previous run satisfied its downstream input."
    WorkerNodeStatus.NOT_SELECTED -> "Not selected: a Route chose a different outcome, so this worker was intentionally never invoked."
    WorkerNodeStatus.CANCELLED -> "Cancelled: execution stopped before this worker completed."
}

/**
 * Matches on a Pair, which the compiler cannot check for completeness, so else is required; any
 * combination not listed here, including any other kind or cardinality, becomes "Artifact".
 */
internal fun artifactTypeLabel(kind: ArtifactKind, cardinality: ArtifactCardinality): String =
    when (kind to cardinality) {
        ArtifactKind.FILE to ArtifactCardinality.SINGLE -> "File"
        ArtifactKind.FILE to ArtifactCardinality.MANY -> "Files"
        ArtifactKind.FOLDER to ArtifactCardinality.SINGLE -> "Folder"
        ArtifactKind.FOLDER to ArtifactCardinality.MANY -> "Folders"
        else -> "Artifact"
    }

// Lists up to maxLabels format names and appends "+N" for the ones left out.
internal fun formatSummary(formats: List<ArtifactFormat>, maxLabels: Int = 2): String {
    // An empty list is summarized as the single ArtifactFormat.any() entry rather than as an empty
    // string.
    val resolved = formats.ifEmpty { listOf(ArtifactFormat.any()) }
    // A null or blank displayName falls back to the format id.
    val labels = resolved.take(maxLabels).map { format -> format.displayName?.takeIf { it.isNotBlank() } ?: format.id }
    // Example: five formats A to E with maxLabels 2 give labels [A, B], overflow 3, and the result
    // "A, B +3". With maxLabels 0 no labels are taken, giving " +5", and a negative maxLabels
    // makes take throw IllegalArgumentException.
    val overflow = resolved.size - labels.size
    return if (overflow > 0) "${labels.joinToString(", ")} +$overflow" else labels.joinToString(", ")
}

/**
 * Exhaustive over InputSourceKind, with one label per source kind.
 */
internal fun sourceLabel(source: InputSourceKind): String = when (source) {
    InputSourceKind.STATIC_FILE -> "Input file"
    InputSourceKind.STATIC_FOLDER -> "Input folder"
    InputSourceKind.PINNED_ARTIFACT -> "Pinned output"
    InputSourceKind.OUTPUT_ARTIFACT -> "Run output"
}
