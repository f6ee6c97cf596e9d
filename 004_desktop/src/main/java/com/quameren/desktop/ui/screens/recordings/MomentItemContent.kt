/*
 * Renders one row of a lazy moment list: it takes the moment at the index, reads the current file
 * and id from timeFormatter, and passes them to MomentPreviewContent, which writes any chosen file
 * into the shared fileState.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.plan.TimeFormatter
import com.quameren.recorder.timeline.Moment
import java.io.File

class MomentItemContent(
    private val moments: List<Moment>,
    private val timeFormatter: TimeFormatter,
    private val fileState: MutableState<File?>,
) {
    @Composable
    fun LazyItemScope.momentRow(index: Int) {
        val moment = moments[index]
        // Only index 0 is flagged as last, so the first list position gets last = true.
        val last = index == 0
        val player = timeFormatter.currentFile()
        val activePlayer = moment.id == timeFormatter.currentId()
        MomentPreviewContent(
            moment = moment,
            last = last,
            player = player,
            activePlayer = activePlayer,
            onFileSelected = { file: File -> fileState.value = file },
        )
    }
}
