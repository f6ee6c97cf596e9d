/*
 * Lays out the tutorial checklist panel next to a drag handle that resizes it, and wires the
 * panel's callbacks to state holders supplied by the caller. Closing the panel goes through
 * dismissTutorialChecklist with the settings and the visibility state. Navigation goes through an
 * OpenTutorialItemAction built from the spotlight controller, the designer state and several
 * screen-state holders. Progress changes write the step index, and drags change the width. Every
 * piece of state arrives through the constructor, so this class only reads and writes it and keeps
 * none of its own.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.spotlight.SpotlightController
import com.quameren.desktop.ui.spotlight.SpotlightStep
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab
import com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerUiState
import com.quameren.desktop.ui.tutorial.TutorialChecklistPanel

internal class AppNavigationContent(
    private val settings: SettingsRepository,
    private val enabled: Boolean,
    private val spotlightController: SpotlightController,
    private val designerState: State<WorkerDesignerUiState>,
    private val widthState: MutableState<Dp>,
    private val visibleState: MutableState<Boolean>,
    private val screenState: MutableState<AppScreen>,
    private val pendingState: MutableState<DesignerUiState?>,
    private val libraryTabState: MutableState<LibraryTab>,
    private val indexState: MutableState<Int?>,
    private val stepsState: MutableState<List<SpotlightStep>>,
    private val stepState: MutableState<Int?>,
) {
    /**
     * Calling an instance renders the panel inside the caller's AnimatedVisibilityScope.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = Content(scope)

    @Composable
    private fun Content(scope: AnimatedVisibilityScope) {
        Row {
            TutorialChecklistPanel(
                settingsRepository = settings,
                projectOpen = enabled,
                onClose = remember(settings) { { refreshData(settings, visibleState) } },
                onNavigate = remember(spotlightController, designerState) {
                    OpenTutorialItemAction(spotlightController, screenState, pendingState, libraryTabState, indexState, designerState, stepsState)
                },
                onProgressChanged = remember { { index: Int, _: Int -> selectIndex(stepState, index) } },
                modifier = Modifier.width(widthState.value),
            )
            VerticalResizeHandle(remember(widthState) { { delta: Dp -> resizeWidth(widthState, delta) } })
        }
    }

    private fun refreshData(settings: SettingsRepository, visible: MutableState<Boolean>) {
        dismissTutorialChecklist(settings, visible)
    }

    private fun selectIndex(step: MutableState<Int?>, index: Int) {
        selectStep(step, index)
    }

    // Keeps the panel width between 340 dp and 680 dp while dragging.
    private fun resizeWidth(width: MutableState<Dp>, delta: Dp) {
        // The delta is added before clamping, so 660 dp + 40 dp gives 700 dp and stores 680 dp,
        // while 350 dp − 30 dp gives 320 dp and stores 340 dp.
        width.value = clampPaneWidth(width.value + delta, 340.dp, 680.dp)
    }
}
