package com.quameren.desktop.ui.tutorial

import com.quameren.desktop.domain.preferences.PreferenceStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TutorialChecklistStoreTest {

    /** Map-backed preferences for the test. */
    private class MapPreferences : PreferenceStore {
        val values = mutableMapOf<String, Any>()
        override fun getString(key: String, default: String) = values[key] as? String ?: default
        override fun putString(key: String, value: String) { values[key] = value }
        override fun getStringOrNull(key: String) = values[key] as? String
        override fun getInt(key: String, default: Int) = values[key] as? Int ?: default
        override fun putInt(key: String, value: Int) { values[key] = value }
        override fun getBoolean(key: String, default: Boolean) = values[key] as? Boolean ?: default
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun contains(key: String) = key in values
        override fun remove(key: String) { values.remove(key) }
        override fun clear() = values.clear()
    }

    @Test
    fun `checklist progress counts stored items and the open project item only while a project is open`() {
        val prefs = MapPreferences()
        assertEquals(0, TutorialChecklistStore.countCompleted(prefs, projectOpen = false))
        // The open project item counts while a project is open, without a stored flag.
        assertEquals(1, TutorialChecklistStore.countCompleted(prefs, projectOpen = true))

        TutorialChecklistStore.setItemDone(prefs, "rename_workflow", true)
        // A flag stored under an id that is not in the checklist is ignored.
        TutorialChecklistStore.setItemDone(prefs, "no_such_item", true)
        assertEquals(setOf("rename_workflow"), TutorialChecklistStore.getCompletedIds(prefs))
        assertEquals(1, TutorialChecklistStore.countCompleted(prefs, projectOpen = false))
        assertEquals(2, TutorialChecklistStore.countCompleted(prefs, projectOpen = true))

        // Once marked, the open project item stays done after the project closes.
        TutorialChecklistStore.markOpenProjectDone(prefs)
        assertEquals(2, TutorialChecklistStore.countCompleted(prefs, projectOpen = false))

        TutorialChecklistStore.setItemDone(prefs, "rename_workflow", false)
        assertFalse(TutorialChecklistStore.isItemDone(prefs, "rename_workflow"))
        assertEquals(1, TutorialChecklistStore.countCompleted(prefs, projectOpen = false))
    }

    @Test
    fun `the checklist is versioned and every item id is distinct`() {
        val prefs = MapPreferences()
        assertEquals(0, TutorialChecklistStore.getSeenVersion(prefs))
        TutorialChecklistStore.setSeenVersion(prefs)
        assertEquals(3, TutorialChecklistStore.getSeenVersion(prefs))

        val ids = TutorialChecklist.items.map { it.id }
        assertEquals(ids.size, ids.toSet().size)
        assertEquals(TutorialChecklist.sections.sumOf { it.items.size }, ids.size)
        assertTrue(TutorialChecklist.items.single { it.autoCompletedWhenProjectOpen }.id == "open_project")
    }
}
