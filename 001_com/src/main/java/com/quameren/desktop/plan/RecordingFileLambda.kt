/*
 * Resolves a recording's file path by delegating to the view model.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.Recording

internal suspend fun recordingFile(
    viewModel: PlanViewModel,
    recording: Recording,
): String = viewModel.resolveRecordingPath(recording)
