/*
 * Same delegation as recordingFile: asks the view model for the recording's path.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.Recording

internal suspend fun recordingPath(
    viewModel: PlanViewModel,
    recording: Recording,
): String = viewModel.resolveRecordingPath(recording)
