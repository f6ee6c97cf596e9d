/*
 * Tries to delete the recording through a repository over the storage and retries once after one
 * second. Pending state is then cleared whatever the outcome. If both attempts are refused, an
 * error is shown and nothing else changes; on success, only UI entries that name this recording
 * are dropped.
 */
package com.quameren.desktop.plan

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Deletes a recording's files, then clears the viewing/interrupted state for it. */
internal class RecordingFileDeleter(
    private val storage: PlanStorage,
    private val recordingId: String,
    private val viewModel: PlanViewModel,
) {
    suspend fun runDeletion() {
        val repository = RecordingRepository(storage)
        // If the delete is refused, retry once after a short pause.
        val deleted = repository.deleteRecording(recordingId) || run {
            delay(1_000)
            repository.deleteRecording(recordingId)
        }
        // This runs before the outcome check, so pending state is cleared on success and on a
        // refused delete alike.
        viewModel.clearPending()
        if (!deleted) {
            viewModel.showError(
                "Some of this recording's files are in use by another program, so it was " +
                    "not deleted. Try again in a moment.",
            )
            return
        }
        viewModel.uiStateFlow.update { current ->
            current.copy(
                viewing = current.viewing?.takeIf { it.recordingId != recordingId },
                interruptedRecordingId = current.interruptedRecordingId
                    ?.takeIf { it != recordingId },
            )
        }
    }
}
