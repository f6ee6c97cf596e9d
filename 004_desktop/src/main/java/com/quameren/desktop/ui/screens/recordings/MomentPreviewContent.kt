package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.PlanStepFormatter
import com.quameren.recorder.Recordings
import com.quameren.recorder.timeline.FrameOptions
import com.quameren.recorder.timeline.FramePreparer
import com.quameren.recorder.timeline.Moment
import com.quameren.recorder.timeline.PreparedFrame
import com.quameren.recorder.timeline.Step
import com.quameren.recorder.timeline.Timeline
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One moment of the open recording's timeline: its time, app and narration, then each of its
 * steps with the frames before and after it (a click's frame with its red ring, and a crop around
 * it). Steps and frames are read from the recording folder [player] once the row shows; a frame
 * clicked goes to [onFileSelected]. [activePlayer] marks the moment in focus; every row but the
 * [last] one is set apart from the row above it by a divider.
 */
@Composable
fun MomentPreviewContent(
    moment: Moment,
    last: Boolean,
    player: File,
    activePlayer: Boolean,
    onFileSelected: (File) -> Unit,
) {
    val steps by produceState(emptyList<Pair<Step, PreparedFrame?>>(), player, moment.id) {
        value = withContext(Dispatchers.IO) {
            // A folder that can't be read shows the moment without its steps.
            runCatching {
                val recording = Recordings.load(player.toPath())
                val timeline = Timeline.build(recording)
                val frames = FramePreparer.prepare(recording, timeline, FrameOptions(onlyStepIds = moment.stepIds.toSet()))
                    .associateBy { it.stepId }
                timeline.steps.filter { it.id in moment.stepIds }.map { it to frames[it.id] }
            }.getOrDefault(emptyList())
        }
    }
    Column(Modifier.fillMaxWidth().testTag("moment-${moment.index}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!last) HorizontalDivider()
        Text(
            "${moment.index}. ${formatElapsed(moment.t)}" + (moment.app?.let { " · $it" } ?: "") +
                " · ${moment.stepIds.size} steps",
            style = MaterialTheme.typography.titleSmall,
            color = if (activePlayer) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
        moment.narration.takeIf { it.isNotEmpty() }?.let { narration ->
            Text(narration.joinToString(" ") { it.text.trim() }, style = MaterialTheme.typography.bodySmall)
        }
        steps.forEach { (step, frame) ->
            Text(
                "#${step.number} ${formatElapsed(step.t)} · ${PlanStepFormatter.formatAction(step, step.typedText)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            frame?.let {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOfNotNull(it.beforePath, it.fullPath, it.cropPath).forEach { path ->
                        FrameImage(path.toFile(), Modifier.height(120.dp).clickable { onFileSelected(path.toFile()) })
                    }
                }
            }
        }
    }
}

/** A frame PNG, drawn once it has been read; nothing while it loads or when it can't be read. */
@Composable
internal fun FrameImage(file: File, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { LoadImageBitmap(file).execute(this) }
    }
    image?.let { Image(it, contentDescription = file.name, modifier = modifier) }
}
