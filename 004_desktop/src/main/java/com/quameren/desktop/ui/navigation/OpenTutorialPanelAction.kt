/*
 * Packs the analytics tracker, the settings repository and three UI states (panel visibility,
 * selected screen, checklist visibility) into a no-argument callback. Each call passes them by
 * name to openTutorialPanel. The callback holds the state objects themselves, so any writes land
 * in the caller's own state holders.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.ui.navigation.NavItem as AppScreen

internal class OpenTutorialPanelAction(
    private val analytics: AnalyticsTracker,
    private val settings: SettingsRepository,
    private val panelVisibleState: MutableState<Boolean>,
    private val screenState: MutableState<AppScreen>,
    private val checklistVisibleState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        openTutorialPanel(
            analytics = analytics,
            settings = settings,
            panelVisibleState = panelVisibleState,
            screenState = screenState,
            checklistVisibleState = checklistVisibleState
        )
    }
}
