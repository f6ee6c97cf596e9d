/*
 * Hosts a guided screen tour by tying a ProjectTourSession (guide) to a ProjectTourController
 * (spotlight). It draws the spotlight's current state and, while the session reports a paused
 * tour, a completion dialog. Side effects end the tour when the project key changes or the host
 * leaves composition, pass each screen change to the session, and refresh steps after every step
 * change. The dialog lists the other screens with their tour progress, and picking one navigates
 * through the caller and then starts that screen's tour.
 */
package com.quameren.desktop.ui.tour

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.NavItem

@Composable
fun ProjectTourHost(
    guide: ProjectTourSession,
    spotlight: ProjectTourController,
    currentScreen: NavItem,
    projectKey: Any?,
    onChooseScreen: (NavItem) -> Unit,
) {
    val state by spotlight.state
    // Keyed on projectKey, so stopTour runs both when the key changes and when this host leaves
    // composition.
    DisposableEffect(projectKey) { onDispose { guide.stopTour() } }
    // Re-runs on every screen change and passes the new screen to the session.
    LaunchedEffect(currentScreen) { guide.stopIfSwitched(currentScreen) }
    // Re-launches whenever stepIndex changes, which cancels any wait still pending from the
    // previous step.
    LaunchedEffect(guide.stepIndex) {
        if (guide.activeTour != null) {
            // Let two frames pass before refreshing the steps.
            withFrameNanos { }
            withFrameNanos { }
            guide.refreshSteps()
        }
    }

    // Previous and next go to the spotlight, while close and pause go to the session.
    state.build(
        onPrevious = spotlight::previous,
        onNext = spotlight::next,
        onClose = guide::stopTour,
        onPause = guide::pauseTour,
        pausedTourLabel = guide.activeTour?.label,
    )

    // The dialog exists only while pausedTour is non-null, and that value is the tour shown as
    // completed.
    guide.pausedTour?.let { completedTour ->
        ScreenTourCompletion(
            completed = completedTour,
            progress = guide.progress,
            onDone = guide::stopTour,
            onChooseScreen = { item ->
                onChooseScreen(item)
                guide.startTour(item)
            },
        )
    }
}

@Composable
fun ScreenTourCompletion(
    completed: NavItem,
    progress: Map<NavItem, ProjectTourProgress>,
    onDone: () -> Unit,
    onChooseScreen: (NavItem) -> Unit,
) {
    // Dismissing the dialog outside its buttons also calls onDone.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = onDone) { Text("Done") }
        },
        title = { Text("${completed.label} tour complete") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("You can finish here or choose another screen to explore.")
                Column(
                    modifier = Modifier
                        .heightIn(max = 340.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Shows every NavItem except the completed one, in enum order, so N entries
                    // give N-1 buttons.
                    NavItem.entries.filterNot { it == completed }
                        .forEach { item ->
                            TextButton(
                                onClick = { onChooseScreen(item) },
                                modifier = Modifier.fillMaxWidth(),
                                content = {
                                    Icon(item.iconFor(), null, Modifier.size(20.dp))
                                    Spacer(Modifier.width(12.dp))
                                    Text(item.label, modifier = Modifier.weight(1f))
                                    progress[item]?.let { TourProgressMark(it) }
                                },
                            )
                        }
                }
            }
        },
    )
}

@Composable
private fun TourProgressMark(progress: ProjectTourProgress) {
    // A finished screen shows a check icon, and otherwise a count is shown, for example done=3 and
    // total=7 give "3 of 7 steps".
    if (progress.finished) {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = "Tour finished",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    } else {
        Text(
            text = "${progress.done} of ${progress.total} steps",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
