package com.quameren.desktop.ui.tutorial

import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TutorialChecklistTest {

    @Test
    fun `checklist progress counts checked items and the open project item only while a project is open`() {
        val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
        assertEquals(0, TutorialChecklist.countVisibleItems(settings, includeAll = false))
        // The open project item counts while a project is open, without a stored flag.
        assertEquals(1, TutorialChecklist.countVisibleItems(settings, includeAll = true))

        TutorialChecklist.setItemChecked(settings, "rename_workflow", true)
        // A flag stored under an id that is not in the checklist is ignored.
        TutorialChecklist.setItemChecked(settings, "no_such_item", true)
        assertEquals(setOf("rename_workflow"), TutorialChecklist.getVisibleItemIds(settings))
        assertEquals(2, TutorialChecklist.countVisibleItems(settings, includeAll = true))

        // Once marked, the open project item stays done after the project closes.
        TutorialChecklist.markProjectOpened(settings)
        assertEquals(2, TutorialChecklist.countVisibleItems(settings, includeAll = false))

        TutorialChecklist.setItemChecked(settings, "rename_workflow", false)
        assertFalse(TutorialChecklist.isItemChecked(settings, "rename_workflow"))
        assertEquals(1, TutorialChecklist.countVisibleItems(settings, includeAll = false))
    }

    @Test
    fun `a dismissed checklist stays hidden for its version and seen is tracked apart`() {
        val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
        assertTrue(TutorialChecklist.shouldShowChecklist(settings))
        TutorialChecklist.setSeenVersion(settings)
        assertEquals(3, TutorialChecklist.getSeenVersion(settings))
        // Seeing the checklist does not hide it; only dismissing does.
        assertTrue(TutorialChecklist.shouldShowChecklist(settings))
        TutorialChecklist.setDismissedVersion(settings)
        assertFalse(TutorialChecklist.shouldShowChecklist(settings))
        // A dismissal stored for an older version shows the checklist again.
        settings.putInt("tutorial.checklist.dismissed_version", 2)
        assertTrue(TutorialChecklist.shouldShowChecklist(settings))

        val ids = ChecklistRegistry.items.map { it.id }
        assertEquals(ids.size, ids.toSet().size)
        assertEquals("open_project", ChecklistRegistry.items.single { it.autoCompletedWhenProjectOpen }.id)
    }
}
