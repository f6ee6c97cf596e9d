/*
 * Handles a tutorial checklist item's request to show its target. It switches the app to the
 * item's screen, presets the panel page or library tab that screen needs, and picks the tour step
 * to start from. OpenTutorialItemAction packs the spotlight controller and six states into a
 * one-argument callback that forwards them to openTutorialItem. tourTargetKey maps each TourTarget
 * to the targetKey of the tour step that highlights it, and openTutorialItem looks that key up in
 * the steps that stepsFor returns.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.spotlight.SpotlightController
import com.quameren.desktop.ui.spotlight.SpotlightStep
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab
import com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerUiState
import com.quameren.desktop.ui.tutorial.ChecklistItem
import com.quameren.desktop.ui.tutorial.Screen
import com.quameren.desktop.ui.tutorial.TourTarget
import com.quameren.desktop.ui.spotlight.stepsFor

internal class OpenTutorialItemAction(
    private val spotlight: SpotlightController,
    private val screenState: MutableState<AppScreen>,
    private val designerState: MutableState<DesignerUiState?>,
    private val libraryTabState: MutableState<LibraryTab>,
    private val selectedIndexState: MutableState<Int?>,
    private val workerDesignerState: State<WorkerDesignerUiState>,
    private val stepsState: MutableState<List<SpotlightStep>>
) : Function1<ChecklistItem, Unit> {
    override fun invoke(item: ChecklistItem) {
        openTutorialItem(
            spotlight = spotlight,
            screenState = screenState,
            designerState = designerState,
            libraryTabState = libraryTabState,
            selectedIndexState = selectedIndexState,
            workerDesignerState = workerDesignerState,
            stepsState = stepsState,
            item = item
        )
    }
}

/**
 * The checklist's "Show me": opens the item's screen (with the workflow panel page or library tab
 * it names) and hands the shell that screen's tour with the index of the step that points at the
 * item's target; a screen tour that was showing is dropped first.
 */
internal fun openTutorialItem(
    spotlight: SpotlightController,
    screenState: MutableState<AppScreen>,
    designerState: MutableState<DesignerUiState?>,
    libraryTabState: MutableState<LibraryTab>,
    selectedIndexState: MutableState<Int?>,
    workerDesignerState: State<WorkerDesignerUiState>,
    stepsState: MutableState<List<SpotlightStep>>,
    item: ChecklistItem,
) {
    // An item with no screen does nothing: any running spotlight stays up and no state changes.
    val screen = item.screen ?: return
    // Only items with a screen get here, and the old tour is dismissed before any state write,
    // well before the new steps list is published at the end.
    spotlight.dismiss()
    // Only the three workflow panels and two library tabs preset a sub-state; every other screen
    // falls to the else branch and leaves designerState and libraryTabState as they were.
    when (screen) {
        Screen.WORKFLOW_CANVAS -> designerState.value = DesignerUiState.CANVAS
        Screen.WORKFLOW_WORKERS -> designerState.value = DesignerUiState.WORKERS
        Screen.WORKFLOW_LOGS -> designerState.value = DesignerUiState.EXECUTION_LOGS
        Screen.LIBRARY_MY_WORKERS -> libraryTabState.value = LibraryTab.MY_WORKERS
        Screen.LIBRARY_MARKETPLACE -> libraryTabState.value = LibraryTab.MARKETPLACE
        else -> Unit
    }
    // The tutorial screen is mapped to a navigation item, and the tour steps come from that
    // navigation item rather than from the tutorial screen.
    val appScreen = screenFor(screen)
    screenState.setSelectedItem(appScreen)
    val steps = stepsFor(appScreen)
    // The code preview and build button exist only while a worker source is open; before that the
    // step that creates one is shown.
    val key = when (item.target) {
        TourTarget.BUILDER_CODE_PREVIEW, TourTarget.BUILDER_BUILD_BUTTON ->
            if (workerDesignerState.value.generatedWorkerPlugin == null) "designer_create_worker" else tourTargetKey(item.target)
        // An item with no target gets a null key, which matches a step only if that step's
        // targetKey is null.
        null -> null
        else -> tourTargetKey(item.target)
    }
    // indexOfFirst gives -1 when no step has the key, for example when the key belongs to another
    // screen's tour; coerceAtLeast turns this into 0, so the tour starts at its first step. The
    // index is written before stepsState.
    selectedIndexState.value = steps.indexOfFirst { it.targetKey == key }.coerceAtLeast(0)
    stepsState.value = steps
}

/** The spotlight key of the screen-tour step that shows [target]. */
internal fun tourTargetKey(target: TourTarget): String = when (target) {
    // The when has no else branch, so a new TourTarget value will not compile until it gets a key
    // here. These three targets share one key, so their items open the tour at the same step.
    TourTarget.WORKFLOW_NAME, TourTarget.WORKFLOW_CANVAS_TAB, TourTarget.WORKFLOW_WORKERS_TAB -> "builder_workflow_tabs"
    TourTarget.RUN_WORKFLOW -> "builder_run_workflow_button"
    TourTarget.ADD_WORKER -> "builder_add_worker_button"
    TourTarget.FILES_PANEL -> "builder_folders_panel"
    TourTarget.LOGS_TAB -> "builder_logs_tab"
    TourTarget.LIBRARY_MARKETPLACE -> "library_tab_marketplace"
    TourTarget.LIBRARY_MY_WORKERS -> "library_tab_my_workers"
    TourTarget.SETTINGS_AGENT_SETUP -> "settings_detail"
    TourTarget.AI_CONNECTION_PILL -> "project_tour_ai_connection"
    // This is also the key openTutorialItem falls back to for the code preview and build button
    // while no worker plugin exists.
    TourTarget.BUILDER_NEW_SOURCE -> "designer_create_worker"
    TourTarget.BUILDER_CODE_PREVIEW -> "designer_code_preview"
    TourTarget.BUILDER_BUILD_BUTTON -> "designer_build_button"
}
