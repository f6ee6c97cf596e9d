/*
 * Tracks which screen's spotlight tour is showing, the one just completed and the set of completed
 * screens, and resets the shared store's tour on every show, completion or dismissal.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quameren.desktop.ui.navigation.NavItem as AppScreen

class SpotlightController(private val store: SpotlightTourStore) {
    var currentTarget by mutableStateOf<AppScreen?>(null)
        private set

    /**
     * Set only by completeCurrent, so dismissIfChanged can still react to navigation right after a
     * completion.
     */
    var previousTarget by mutableStateOf<AppScreen?>(null)
        private set

    /**
     * Increases on each showTarget and is never reset in this class.
     */
    var stepIndex by mutableIntStateOf(0)
        private set

    var completedSteps by mutableStateOf<Set<AppScreen>>(emptySet())
        private set

    fun showTarget(target: AppScreen) {
        // Clears any running tour; the new target's steps start only when removeStaleSteps runs.
        store.finishTour()
        previousTarget = null
        currentTarget = target
        stepIndex += 1
    }

    fun removeStaleSteps() {
        val target = currentTarget ?: return
        // Keeps steps with an empty targetKey, or whose bounds overlap project_tour_viewport;
        // unregistered keys fail hasOverlap.
        val allowedSteps = stepsFor(target).filter { step ->
            step.targetKey.isEmpty() || store.hasOverlap(step.targetKey, "project_tour_viewport")
        }
        store.startTour(allowedSteps)
    }

    fun completeCurrent() {
        previousTarget = currentTarget
        currentTarget?.let {
            completedSteps = completedSteps + it
        }
        currentTarget = null
        store.finishTour()
    }

    fun dismiss() {
        currentTarget = null
        previousTarget = null
        store.finishTour()
    }

    fun dismissIfChanged(target: AppScreen) {
        // Example: current A and target B dismisses; current null, previous A and target A keeps
        // state.
        if ((currentTarget != null && currentTarget != target) || (previousTarget != null && previousTarget != target)) {
            dismiss()
        }
    }

    fun resetAll() {
        dismiss()
        completedSteps = emptySet()
    }
}
