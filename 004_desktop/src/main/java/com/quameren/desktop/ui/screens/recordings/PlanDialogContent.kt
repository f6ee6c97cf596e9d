package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.Recording2
import java.io.File
import org.koin.compose.koinInject

/**
 * One recording of the list: its id and what it holds. Clicking it runs [onLoadRange], then
 * [onSelect]; the bin deletes the recording.
 */
@Composable
fun PlanDialogContent(
    recording: Recording2,
    onSelect: () -> Unit,
    onLoadRange: () -> Unit,
    viewModel: PlanViewModel = koinInject(),
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            onLoadRange()
            onSelect()
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(recording.recordingId, style = MaterialTheme.typography.titleSmall)
            Text(
                listOfNotNull(
                    recording.durationMs?.let(::formatElapsed),
                    recording.momentCount?.let { "$it moments" },
                    if (recording.voiceOnly) "voice" else null,
                    if (recording.hasTranscript) "transcribed" else null,
                    if (recording.incomplete) "cut off" else null,
                    recording.apps.takeIf { it.isNotEmpty() }?.joinToString(", "),
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = { viewModel.deleteRecording(recording.recordingId) }) {
            Icon(Icons.Default.Delete, contentDescription = "Delete recording")
        }
    }
}

/** Opens [recording]'s timeline. */
class RecordingSelectAction(
    private val viewModel: PlanViewModel,
    private val recording: Recording2,
) : () -> Unit {
    override fun invoke() = viewModel.openRecording(recording.recordingId)
}

/** Closes the frame shown large, which belongs to the recording open before [recording]. */
class RecordingToggleAction(
    private val recording: Recording2,
    private val fileState: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        fileState.value = null
    }
}
