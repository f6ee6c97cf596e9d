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

/**
 * Adapts openTutorialItem to a one-argument callback; only the ChecklistItem varies per call, the
 * state holders are fixed at construction.
 */
internal class OpenTutorialItemAction(
    private val spotlight: SpotlightController,
    private val screenState: MutableState<AppScreen>,
    private val designerState: MutableState<DesignerUiState>,
    private val libraryTabState: MutableState<LibraryTab>,
    private val selectedIndexState: MutableState<Int>,
    private val workerDesignerState: State<WorkerDesignerUiState>,
    private val stepsState: MutableState<List<SpotlightStep>>
) : Function1<ChecklistItem, Unit> {
    override fun invoke(item: ChecklistItem) {
        // workerDesignerState is passed as read-only State, unlike the other holders here.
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
