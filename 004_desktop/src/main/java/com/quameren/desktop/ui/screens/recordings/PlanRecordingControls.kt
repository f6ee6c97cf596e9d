package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.PlanState
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.RecordingStatus
import com.quameren.desktop.ui.navigation.TooltipIconButton
import com.quameren.desktop.ui.navigation.TooltipTextButton
import kotlinx.coroutines.delay

// Recording controls: a floating pill for the live recording, for the transcription in progress and for a
// recording that is ready, plus the dialog that asks before the speech model is downloaded.

val recordingColor = Color(0xFFE51C23)

/** The recording pill, or nothing when there is nothing to say. */
@Composable
fun PlanRecordingPill(
    state: PlanState,
    viewModel: PlanViewModel,
    modifier: Modifier = Modifier,
) {
    when (val status = state.status) {
        is RecordingStatus.Recording -> ActivePill(status, viewModel, modifier)
        is RecordingStatus.Processing -> PillSurface(modifier, MaterialTheme.colorScheme.outlineVariant) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            Text(
                text = status.label + status.progress?.let { " ${(it * 100).toInt()}%" }.orEmpty(),
                style = MaterialTheme.typography.labelMedium,
            )
            TooltipTextButton(viewModel::transcribeLater, tooltip = "Open the recording now and transcribe it later") {
                Text("Transcribe later")
            }
        }
        else -> state.transcriptionRecordingId?.let {
            PillSurface(modifier, MaterialTheme.colorScheme.outlineVariant) {
                Text("Recording ready", style = MaterialTheme.typography.labelMedium)
                TooltipTextButton(
                    onClick = { viewModel.openRecording(it) },
                    tooltip = "Open it on the Recordings screen",
                ) { Text("Open") }
                TooltipIconButton(viewModel::clearProgress, tooltip = "Dismiss") {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }
    }
}

/**
 * The live recording pill. The clock is local: a `LaunchedEffect` keyed by the recording's id refreshes it
 * every half second while the pill is on screen.
 */
@Composable
private fun ActivePill(
    recording: RecordingStatus.Recording,
    viewModel: PlanViewModel,
    modifier: Modifier,
) {
    // The clock lives in Compose state, so each tick recomposes the label with a fresh elapsed
    // time.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A new recording restarts the loop, and leaving the composition cancels it. Ticking every half
    // second keeps the shown seconds from lagging up to a whole second.
    LaunchedEffect(recording.recordingId) {
        while (true) {
            now = System.currentTimeMillis()
            delay(500)
        }
    }
    PillSurface(modifier, recordingColor.copy(alpha = 0.6f)) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(
                    if (recording.paused) MaterialTheme.colorScheme.outline else recordingColor,
                    CircleShape,
                ),
        )
        Text(
            text = (if (recording.paused) "Paused " else "Recording ") +
                formatElapsed(recording.elapsedAt(now)),
            style = MaterialTheme.typography.labelMedium,
        )
        // A single button toggles between states, and its icon and tooltip follow the same
        // isPaused flag.
        TooltipIconButton(
            onClick = { if (recording.paused) viewModel.resumeRecording() else viewModel.pauseRecording() },
            tooltip = if (recording.paused) "Resume" else "Pause",
        ) {
            Icon(
                if (recording.paused) Icons.Default.PlayArrow else Icons.Default.Pause,
                contentDescription = null,
            )
        }
        TooltipIconButton(
            onClick = viewModel::stopRecording,
            tooltip = "Finish recording",
        ) { Icon(Icons.Default.Check, contentDescription = null) }
    }
}

/** The shared chrome: a fully rounded surface with a thin border and a small shadow. */
@Composable
private fun PillSurface(modifier: Modifier, border: androidx.compose.ui.graphics.Color, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) { content() }
    }
}

/**
 * Asks before the speech model is downloaded; shown only while the state holds a model spec.
 */
@Composable
fun PlanModelConsentDialog(state: PlanState, viewModel: PlanViewModel) {
    // Without a spec the function returns before anything is composed, so no dialog is shown.
    val spec = state.modelSpec ?: return
    AlertDialog(
        onDismissRequest = { viewModel.completePendingLoad(false) },
        confirmButton = {
            TextButton(onClick = { viewModel.completePendingLoad(true) }) { Text("Download") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.completePendingLoad(false) }) { Text("Not now") }
        },
        title = { Text("Model download") },
        text = {
            Text(
                "To transcribe this recording, Scribo needs its speech model " +
                    "(${spec.sizeBytes / 1_000_000} MB, downloaded once from Hugging Face). " +
                    "whisper.cpp then turns what you said into text on " +
                    "this computer; your audio never leaves it.",
            )
        },
    )
}

/** Elapsed time as m:ss; negative times read as 0:00. */
fun formatElapsed(elapsedMs: Long): String {
    // Whole seconds are taken before clamping, so 125_400 ms reads "2:05" and -1_500 ms reads
    // "0:00". Minutes are not capped at 60: 3_700_000 ms reads "61:40".
    val total = (elapsedMs / 1000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}
