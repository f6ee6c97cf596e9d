/*
 * Packs the analytics tracker, the spotlight controller and the screen, guide-active and
 * tour-steps states into a no-argument callback that forwards them by name to
 * startCurrentScreenGuidedTour. The callback holds the MutableState objects themselves, so the
 * function sees their values at call time, not at construction.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.spotlight.SpotlightController
import com.quameren.desktop.ui.spotlight.SpotlightStep

internal class StartGuidedTourAction(
    private val analytics: AnalyticsTracker,
    private val spotlight: SpotlightController,
    private val screenState: MutableState<AppScreen>,
    private val guideActiveState: MutableState<Boolean>,
    private val stepsState: MutableState<List<SpotlightStep>>
) : Function0<Unit> {
    override fun invoke() {
        startCurrentScreenGuidedTour(
            analytics = analytics,
            spotlight = spotlight,
            screenState = screenState,
            guideActiveState = guideActiveState,
            stepsState = stepsState
        )
    }
}
