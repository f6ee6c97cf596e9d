/*
 * Holds the running state of the guided tour for the navigation items and keeps a saved progress
 * record for each tour. startTour, pauseTour and stopTour each first call updateProgress while
 * activeTour still names the current tour, then update activeTour and pausedTour and call
 * controller.setSteps() with no arguments. refreshSteps gives the controller the active tour's
 * steps whose targets are visible. Progress is read from the controller's uiState, kept in
 * progressByTour, written to progressStore as "current/total" and loaded back when the session is
 * built.
 */
package com.quameren.desktop.ui.tour

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.ui.navigation.NavItem

internal class TourSession(
    private val controller: TourController,
    private val progressStore: PreferenceStore?,
) {
    /**
     * These are Compose state, so composables that read them recompose when they change; the
     * private setters mean only this class's methods change them.
     */
    var activeTour by mutableStateOf<NavItem?>(null)
        private set
    var pausedTour by mutableStateOf<NavItem?>(null)
        private set
    var stepIndex by mutableIntStateOf(0)
        private set
    /**
     * Loaded once at construction: loadProgress skips missing or malformed values and any whose
     * total is not positive, and clamps the index into 1..total, so "0/4" loads as 1/4 and "9/4"
     * as 4/4. Later updates assign a new map through +=, which is what notifies readers of the
     * state.
     */
    var progressByTour by mutableStateOf(loadProgress())
        private set

    fun startTour(item: NavItem) {
        // Runs before activeTour is replaced, so the progress saved belongs to the tour being
        // left, not to item.
        updateProgress(forceCompleted = false)
        controller.setSteps()
        pausedTour = null
        activeTour = item
        // stepIndex grows by one on each start and is not reset anywhere in this class.
        stepIndex += 1
    }

    fun refreshSteps() {
        // With no active tour, for example after a pause or stop, the controller's steps are left
        // unchanged.
        val item = activeTour ?: return
        // Keep the intro step (no target) and steps whose target is currently visible.
        controller.setSteps(
            stepsFor(item).filter { step ->
                step.targetId.isEmpty() || controller.isTargetVisible(step.targetId, "project_tour_viewport")
            }
        )
    }

    fun pauseTour() {
        updateProgress(forceCompleted = false)
        pausedTour = activeTour
        activeTour = null
        controller.setSteps()
    }

    fun stopTour() {
        updateProgress(forceCompleted = false)
        activeTour = null
        pausedTour = null
        controller.setSteps()
    }

    fun stopIfSwitched(item: NavItem) {
        // Stops only when an active or paused tour exists and differs from item; if both are null
        // or both equal item, nothing happens.
        if (activeTour.let { it != null && it != item } || pausedTour.let { it != null && it != item }) {
            stopTour()
        }
    }

    // Records how far the active tour got; a forced update marks every step as seen.
    private fun updateProgress(forceCompleted: Boolean) {
        val item = activeTour ?: return
        val state = controller.uiState.value
        // Nothing is recorded while the controller is not running or has no steps, which also
        // keeps the stored total from being zero.
        if (!state.isRunning || state.steps.isEmpty()) return
        val total = state.steps.size
        // Example: 5 steps with the controller at index 2 give current 3, so 3/5 is stored; a
        // forced update gives 5/5.
        val current = if (forceCompleted) total else (state.stepIndex + 1).coerceAtMost(total)
        val previous = progressByTour[item]
        // Progress never moves backwards: an entry marked completed is kept, and a non-forced
        // value at or below the stored index is ignored, so a stored 4/5 stays when current is 3.
        if (previous?.completed == true || (!forceCompleted && previous != null && previous.index >= current)) return
        progressByTour += item to TourProgress(current, total)
        // Without a store, progress lives only in memory for this session.
        progressStore?.putString(progressKey(item), "$current/$total")
    }

    // Stored progress values have the form "index/total".
    private fun loadProgress(): Map<NavItem, TourProgress> =
        progressStore?.let { NavItem.entries.mapNotNull { tour -> it.getStringOrNull(progressKey(tour))?.split('/')?.let { parts -> parts.getOrNull(0)?.toIntOrNull()?.let { index -> parts.getOrNull(1)?.toIntOrNull()?.takeIf { total -> total > 0 }?.let { total -> tour to TourProgress(index.coerceIn(1, total), total) } } } }.toMap() } ?: emptyMap()

    /**
     * Keys use the enum name, so Plan maps to "project_tour.progress.Plan"; renaming a NavItem
     * entry leaves its saved progress under the old key.
     */
    private fun progressKey(tour: NavItem) = "project_tour.progress.${tour.name}"
}
