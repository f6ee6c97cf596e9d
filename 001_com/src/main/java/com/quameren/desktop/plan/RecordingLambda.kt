/*
 * Loads the view's recording by its ID through a repository backed by the given storage.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.Recording

internal suspend fun loadRecording(
    storage: PlanStorage,
    view: PlanRecordingView,
): Recording = RecordingRepository(storage).loadRecording(view.recordingId)
