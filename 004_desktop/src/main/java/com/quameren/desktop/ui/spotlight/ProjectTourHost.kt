/*
 * Runs a guided spotlight tour across the app's screens and offers a dialog when a screen's tour
 * ends. ProjectTourHost sends step navigation to the store, and skip, finish and screen choice to
 * the controller. Effects keep the controller in step with composition: a new project key resets
 * it, a screen change may dismiss it, and each step change prunes stale steps a few frames later.
 * While the controller holds a previous target, ScreenTourCompletion lists the other screens so
 * another tour can begin.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.quameren.desktop.ui.navigation.NavItem as AppScreen

@Composable
fun ProjectTourHost(
    guide: SpotlightController,
    spotlight: SpotlightTourStore,
    currentScreen: AppScreen,
    projectKey: Any?,
    onChooseScreen: (AppScreen) -> Unit,
) {
    val tourState by spotlight.tourState
    // Keyed on projectKey, so switching project disposes this effect and clears all tour progress;
    // leaving composition does the same.
    DisposableEffect(projectKey) {
        onDispose { guide.resetAll() }
    }

    LaunchedEffect(currentScreen) {
        guide.dismissIfChanged(currentScreen)
    }

    // Restarting on every stepIndex change cancels a pending frame wait, so pruning runs only for
    // the latest step, and never while no target is set.
    LaunchedEffect(guide.stepIndex) {
        if (guide.currentTarget == null) return@LaunchedEffect
        // Wait two frames before pruning stale steps.
        withFrameNanos { }
        withFrameNanos { }
        guide.removeStaleSteps()
    }

    // tourTitle is null when the controller has no current target.
    SpotlightOverlay(
        state = tourState,
        onNext = spotlight::next,
        onPrevious = spotlight::previous,
        onSkip = guide::dismiss,
        onFinish = guide::completeCurrent,
        tourTitle = guide.currentTarget?.label,
    )

    // The chosen screen is navigated to first, then its tour is started on the controller.
    guide.previousTarget?.let { completedScreen ->
        ScreenTourCompletion(
            completed = completedScreen,
            visited = guide.completedSteps,
            onDone = guide::dismiss,
            onChooseScreen = { screen -> onChooseScreen(screen); guide.showTarget(screen) },
        )
    }
}

@Composable
fun ScreenTourCompletion(
    completed: AppScreen,
    visited: Set<AppScreen>,
    onDone: () -> Unit,
    onChooseScreen: (AppScreen) -> Unit,
) {
    // Tapping outside calls onDone, the same path as the Done button.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("${completed.label} tour complete") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("You can finish here or choose another screen to explore.")
                // The list is capped at 340dp and scrolls, so a long screen list fits inside the
                // dialog.
                Column(
                    modifier = Modifier
                        .heightIn(max = 340.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    AppScreen.entries
                        .filter { it != completed }
                        .forEach { screen ->
                            TextButton(
                                onClick = { onChooseScreen(screen) },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Icon(iconFor(screen), contentDescription = null, modifier = Modifier.size(20.dp))
                                Spacer(modifier = Modifier.width(12.dp))
                                Text(
                                    screen.label,
                                    modifier = Modifier.weight(1f),
                                )
                                if (screen in visited) {
                                    Text("Explored", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Done") } },
    )
}
