package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerItemStatus

/**
 * Pure event reducer: the [WorkerItemRunState] projection is derived by applying events in order.
 * Reducing never mutates its input — it returns a new state. Pure and deterministic; no I/O.
 */
private fun applyEvent(state: WorkerItemRunState, event: WorkerItemEvent): WorkerItemRunState =
    transition(mergeFingerprints(state, event), event)

/** Fingerprints appear on several event types and are sticky once learned. */
private fun mergeFingerprints(state: WorkerItemRunState, event: WorkerItemEvent): WorkerItemRunState =
    state.copy(
        inputFingerprint = event.inputFingerprint ?: state.inputFingerprint,
        executionKey = event.executionKey ?: state.executionKey,
    )

/** Status machine. Exhaustive `when` → adding an [WorkerItemEventType] is a compile error. */
private fun transition(state: WorkerItemRunState, event: WorkerItemEvent): WorkerItemRunState =
    when (event.type) {
        // Only the status moves here. This event's fingerprints were already merged before
        // transition.
        WorkerItemEventType.INPUT_FINGERPRINTED ->
            state.copy(status = WorkerItemStatus.FINGERPRINTING)

        // A retry clears the previous error. An event without an output folder keeps the earlier
        // one.
        WorkerItemEventType.RUNNING -> state.copy(
            status = WorkerItemStatus.RUNNING,
            startedAt = event.at,
            outputFolder = event.outputFolder ?: state.outputFolder,
            errorCode = null,
            error = null,
            attempt = event.attempt,
        )

        WorkerItemEventType.SUCCEEDED -> finishRun(state, event, WorkerItemStatus.SUCCEEDED)
        WorkerItemEventType.FAILED -> finishRun(state, event, WorkerItemStatus.FAILED)
        WorkerItemEventType.CANCELLED -> finishRun(state, event, WorkerItemStatus.CANCELLED)
        WorkerItemEventType.NOT_RUN -> finishRun(state, event, WorkerItemStatus.NOT_RUN)

        // reusedFrom is taken from the event as-is, so a null overwrites an earlier value.
        WorkerItemEventType.REUSED -> finishRun(state, event, WorkerItemStatus.REUSED)
            .copy(reusedFrom = event.reusedFrom)
    }

/**
 * Unlike fingerprints, errorCode, error and outputFingerprint come straight from the event. A
 * terminal event without them clears earlier values. Example: startedAt 1000, event.at 4500, no
 * durationMs gives 3500.
 */
private fun finishRun(
    state: WorkerItemRunState,
    event: WorkerItemEvent,
    status: WorkerItemStatus,
): WorkerItemRunState = state.copy(
    status = status,
    outputFolder = event.outputFolder ?: state.outputFolder,
    endedAt = event.at,
    // Explicit duration from the event, else wall-clock from a recorded start,
    // else keep whatever a prior event already measured.
    durationMs = event.durationMs
        ?: state.startedAt?.let { event.at - it }
        ?: state.durationMs,
    errorCode = event.errorCode,
    error = event.error,
    outputArtifactCount = event.outputArtifactCount ?: state.outputArtifactCount,
    outputFingerprint = event.outputFingerprint,
    attempt = event.attempt,
)

/** Whether [status] is an in-flight (non-terminal) state. */
private val WorkerItemStatus.isInProgress: Boolean
    get() = this == WorkerItemStatus.RUNNING || this == WorkerItemStatus.FINGERPRINTING
