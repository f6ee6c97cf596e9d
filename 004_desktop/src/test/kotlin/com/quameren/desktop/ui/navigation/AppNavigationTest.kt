package com.quameren.desktop.ui.navigation

import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.ui.spotlight.SpotlightController
import com.quameren.desktop.ui.spotlight.SpotlightStep
import com.quameren.desktop.ui.spotlight.SpotlightTourStore
import com.quameren.desktop.ui.tutorial.TutorialChecklist
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class AppNavigationTest {

    private class RecordingAnalytics : AnalyticsTracker {
        val events = mutableListOf<Pair<AnalyticsEvent, Map<String, Any?>>>()
        override fun capture(event: AnalyticsEvent, properties: Map<String, Any?>) { events += event to properties }
        override fun captureException(throwable: Throwable, properties: Map<String, Any?>, event: AnalyticsEvent?, handled: Boolean, fingerprint: String?) = Unit
        override suspend fun flush() = Unit
        override fun shutdown() = Unit
    }

    @Test
    fun `navigating visits each of the eight screens and reports where it came from`() {
        val analytics = RecordingAnalytics()
        val screen = mutableStateOf(NavItem.Plan)
        assertEquals(
            listOf("plan", "recordings", "workflow_manager", "dashboard", "project_data", "builder", "library", "settings"),
            NavItem.entries.map { it.route },
        )
        NavItem.entries.drop(1).forEach { target ->
            val from = screen.value
            navigateTo(analytics, screen, target)
            assertEquals(target, screen.value)
            assertEquals(AnalyticsEvent.NAVIGATION_CLICKED to mapOf("from_screen" to from.route, "screen" to target.route), analytics.events.last())
        }
        // Clicking the screen already shown changes nothing and reports nothing.
        navigateTo(analytics, screen, NavItem.Settings)
        assertEquals(7, analytics.events.size)
    }

    @Test
    fun `a reset request returns to the workflow manager`() = runTest {
        val screen = mutableStateOf(NavItem.Dashboard)
        val text = mutableStateOf<String?>("pending")
        val flag = mutableStateOf(false)
        ResetStateCollector(screen, text, flag).emit(Unit)
        assertEquals(NavItem.WorkflowManager, screen.value)
        assertNull(text.value)
        assertTrue(flag.value)
    }

    @Test
    fun `the guide menu starts the current screen's tour and opens the versioned checklist`() {
        val analytics = RecordingAnalytics()
        val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
        val store = SpotlightTourStore(settings)
        val spotlight = SpotlightController(store)
        val screen = mutableStateOf(NavItem.Library)
        val guideOpen = mutableStateOf(true)
        val steps = mutableStateOf(listOf(SpotlightStep("x", "y", "t", "d")))

        StartGuidedTourAction(analytics, spotlight, screen, guideOpen, steps).invoke()
        assertEquals(NavItem.Library, spotlight.currentTarget)
        assertFalse(guideOpen.value)
        assertTrue(steps.value.isEmpty())

        val checklistVisible = mutableStateOf(false)
        guideOpen.value = true
        OpenTutorialPanelAction(analytics, settings, guideOpen, screen, checklistVisible).invoke()
        assertTrue(checklistVisible.value)
        assertFalse(guideOpen.value)
        assertEquals(3, TutorialChecklist.getSeenVersion(settings))
        assertEquals(listOf("start_guided_tour", "open_tutorial_checklist"), analytics.events.map { it.second["button_id"] })

        dismissTutorialChecklist(settings, checklistVisible)
        assertFalse(checklistVisible.value)
        assertFalse(TutorialChecklist.shouldShowChecklist(settings))
    }
}
