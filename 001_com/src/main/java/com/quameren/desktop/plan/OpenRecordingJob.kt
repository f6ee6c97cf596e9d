/*
 * Opens one recording through the view model, using the fallback note when no note is given. Any
 * failure is logged as a warning with the recording id, and the job returns null instead of
 * throwing.
 */
package com.quameren.desktop.plan

import kotlinx.coroutines.CoroutineScope

internal class OpenRecordingJob(
    private val viewModel: PlanViewModel,
    private val storage: PlanStorage,
    private val recordingId: String,
    private val note: String?,
    private val fallbackNote: String
) : suspend (CoroutineScope) -> PlanRecordingView? {
    override suspend fun invoke(scope: CoroutineScope): PlanRecordingView? {
        return runCatching {
            viewModel.openRecording(
                repository = RecordingRepository(storage),
                recordingId = recordingId,
                note = note ?: fallbackNote
            )
        }.onFailure { error ->
            viewModel.logger.warn(error) { "Could not open recording $recordingId" }
        }.getOrNull()
    }
}
