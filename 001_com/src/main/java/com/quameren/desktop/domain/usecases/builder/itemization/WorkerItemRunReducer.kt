/*
 * Folds worker item events into a WorkerItemRunState: applyEvent first merges any fingerprint or
 * execution key the event carries, then switches on the event type to set status, timing and
 * result fields. Every terminal event type goes through finishRun, and isInFlight reports whether
 * a status is RUNNING or FINGERPRINTING.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerItemStatus

/**
 * Applies a worker item event to the item's run state and returns the new state.
 */
fun reduce(state: WorkerItemRunState, event: WorkerItemEvent): WorkerItemRunState =
    applyEvent(state, event)

fun isInFlight(status: WorkerItemStatus): Boolean =
    status.runningOrFingerprinting

private fun applyEvent(state: WorkerItemRunState, event: WorkerItemEvent): WorkerItemRunState =
    state.mergeIdentity(event).transition(event)

/**
 * A null event field keeps the stored value, so a later event that omits the fingerprint or key
 * does not erase it.
 */
private fun WorkerItemRunState.mergeIdentity(event: WorkerItemEvent): WorkerItemRunState =
    copy(
        inputFingerprint = event.inputFingerprint ?: inputFingerprint,
        executionKey = event.executionKey ?: executionKey,
    )

private fun WorkerItemRunState.transition(event: WorkerItemEvent): WorkerItemRunState =
    when (event.type) {
        WorkerItemEventType.INPUT_FINGERPRINTED -> copy(status = WorkerItemStatus.FINGERPRINTING)
        // Starting a run clears any earlier error and sets attempts to the event's attempt;
        // completedAt, durationMs and outputFingerprint keep their old values.
        WorkerItemEventType.RUNNING -> copy(
            status = WorkerItemStatus.RUNNING,
            outputFolder = event.outputFolder ?: outputFolder,
            startedAt = event.at,
            errorCode = null,
            error = null,
            attempts = event.attempt,
        )
        WorkerItemEventType.SUCCEEDED -> finishRun(event, WorkerItemStatus.SUCCEEDED)
        WorkerItemEventType.FAILED -> finishRun(event, WorkerItemStatus.FAILED)
        WorkerItemEventType.CANCELLED -> finishRun(event, WorkerItemStatus.CANCELLED)
        WorkerItemEventType.NOT_RUN -> finishRun(event, WorkerItemStatus.NOT_RUN)
        // Only REUSED writes reusedFrom, and it overwrites it even with null; other event types
        // leave reusedFrom unchanged.
        WorkerItemEventType.REUSED -> finishRun(event, WorkerItemStatus.REUSED)
            .copy(reusedFrom = event.reusedFrom)
    }

private fun WorkerItemRunState.finishRun(
    event: WorkerItemEvent,
    status: WorkerItemStatus,
): WorkerItemRunState {
    val endedAt = event.at
    // Duration takes the event's own value, then event.at minus startedAt, then the stored
    // duration; for example, startedAt 1000 and at 1500 give 500 when the event has none.
    val durationMs = event.durationMs
        ?: startedAt?.let { event.at - it }
        ?: this.durationMs
    // errorCode, error and outputFingerprint are replaced outright, so nulls clear them, while
    // outputFolder and outputArtifactCount fall back to stored values.
    return copy(
        status = status,
        outputFolder = event.outputFolder ?: outputFolder,
        completedAt = endedAt,
        durationMs = durationMs,
        errorCode = event.errorCode,
        error = event.error,
        outputArtifactCount = event.outputArtifactCount ?: outputArtifactCount,
        outputFingerprint = event.outputFingerprint,
        attempts = event.attempt,
    )
}

private val WorkerItemStatus.runningOrFingerprinting: Boolean
    get() = this == WorkerItemStatus.RUNNING || this == WorkerItemStatus.FINGERPRINTING
