/*
 * Renders one recording row of a lazy list. It takes the recording at the index and gives
 * PlanDialogContent two callbacks built from it. One is a select action tied to the view model.
 * The other is a range-load action that writes into the shared fileState.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.Recording2
import java.io.File

class RecordingItemContent(
    private val recordings: List<Recording2>,
    private val viewModel: PlanViewModel,
    private val fileState: MutableState<File?>,
) {
    @Composable
    fun LazyItemScope.recordingRow(index: Int) {
        val recording = recordings[index]
        PlanDialogContent(
            recording = recording,
            onSelect = remember(viewModel, recording) {
                // Kept per view model and recording, so recomposition reuses the same action
                // object until either key changes.
                RecordingSelectAction(
                    viewModel = viewModel,
                    recording = recording,
                )
            },
            onLoadRange = remember(recording) {
                RecordingToggleAction(
                    recording = recording,
                    fileState = fileState,
                )
            },
        )
    }
}
