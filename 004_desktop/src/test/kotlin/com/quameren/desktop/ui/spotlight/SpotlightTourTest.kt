package com.quameren.desktop.ui.spotlight

import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import androidx.compose.ui.geometry.Rect
import com.quameren.desktop.ui.navigation.NavItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SpotlightTourTest {

    @Test
    fun `a screen tour keeps the steps whose target is on screen and moves through them`() {
        val store = SpotlightTourStore(SettingsPreferenceStore(PropertiesSettings(Properties())))
        val controller = SpotlightController(store)
        store.registerTarget("project_tour_viewport", Rect(0f, 0f, 1000f, 800f))
        store.registerTarget("settings_sections", Rect(10f, 10f, 200f, 400f))
        // Overlaps the viewport by only 10 px horizontally, so its step is dropped.
        store.registerTarget("settings_detail", Rect(990f, 10f, 1200f, 400f))
        store.registerTarget("project_tour_ai_connection", Rect(800f, 0f, 990f, 40f))

        controller.showTarget(NavItem.Settings)
        controller.removeStaleSteps()

        var state = store.tourState.value
        assertTrue(state.isActive)
        assertEquals(listOf("settings_", "settings_settings_sections", "settings_project_tour_ai_connection"), state.steps.map { it.id })
        assertEquals("Settings tour", state.currentStep?.title)
        assertNull(state.currentRect)
        assertFalse(state.hasPrevious)

        store.next()
        state = store.tourState.value
        assertEquals("Settings sections", state.currentStep?.title)
        assertEquals(Rect(10f, 10f, 200f, 400f), state.currentRect)

        store.next()
        store.next()
        state = store.tourState.value
        // The last step holds; next does not run past it.
        assertEquals(2, state.currentStepIndex)
        assertFalse(state.hasNext)
        store.previous()
        assertEquals(1, store.tourState.value.currentStepIndex)

        controller.completeCurrent()
        assertFalse(store.tourState.value.isActive)
        assertNull(controller.currentTarget)
        assertEquals(NavItem.Settings, controller.previousTarget)
        assertEquals(setOf(NavItem.Settings), controller.completedSteps)

        // Staying on the same screen keeps the completion; switching screens dismisses it.
        controller.dismissIfChanged(NavItem.Settings)
        assertEquals(NavItem.Settings, controller.previousTarget)
        controller.dismissIfChanged(NavItem.Library)
        assertNull(controller.previousTarget)
    }

    @Test
    fun `every tour starts with its intro and all but Workflows end on the AI connection step`() {
        NavItem.entries.forEach { screen ->
            val steps = stepsFor(screen)
            assertEquals("", steps.first().targetKey, "intro of $screen")
            assertEquals(steps.size, steps.map { it.id }.toSet().size, "ids of $screen")
            assertEquals(screen != NavItem.WorkflowManager, steps.last().targetKey == "project_tour_ai_connection", "last step of $screen")
        }
    }

    @Test
    fun `finishing a tour stores its flag only with a key and auto completion`() {
        val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
        val store = SpotlightTourStore(settings)
        store.startTour(stepsFor(NavItem.Plan))
        store.finishTour("tour.plan.done", autoComplete = false)
        assertFalse(settings.hasKey("tour.plan.done"))
        assertFalse(store.tourState.value.isActive)

        store.startTour(emptyList())
        // An empty step list leaves the tour inactive.
        assertFalse(store.tourState.value.isActive)
        store.finishTour("tour.plan.done")
        assertTrue(settings.getBoolean("tour.plan.done", false))
    }
}
