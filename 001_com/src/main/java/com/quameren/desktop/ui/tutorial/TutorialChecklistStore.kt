/*
 * Persists tutorial checklist progress in a PreferenceStore as one boolean per item id plus a
 * seen-version number. countCompleted reads the stored flags for ChecklistRegistry.items and
 * passes them to isCompleted with the project-open state, so an auto-completed item counts even
 * without a stored flag.
 */
package com.quameren.desktop.ui.tutorial

import com.quameren.desktop.domain.preferences.PreferenceStore

object TutorialChecklistStore {

    fun isItemDone(prefs: PreferenceStore, id: String): Boolean =
        prefs.getBoolean(itemKey(id), false)

    fun setItemDone(prefs: PreferenceStore, id: String, done: Boolean) {
        prefs.putBoolean(itemKey(id), done)
    }

    fun markOpenProjectDone(prefs: PreferenceStore) {
        setItemDone(prefs, "open_project", true)
    }

    fun getSeenVersion(prefs: PreferenceStore): Int =
        prefs.getInt("tutorial.checklist.seen_version", 0)

    fun setSeenVersion(prefs: PreferenceStore) {
        // Always stores 3; getSeenVersion reads 0 until this has run.
        prefs.putInt("tutorial.checklist.seen_version", 3)
    }

    /** Ids of the checklist items whose done flag is stored. */
    fun getCompletedIds(prefs: PreferenceStore): Set<String> {
        // Only ids listed in ChecklistRegistry.items are returned, so stored flags for other ids
        // are ignored.
        val fromList = ChecklistRegistry.items.filter { isItemDone(prefs, it.id) }.map { it.id }.toSet()
        return fromList
    }

    fun countCompleted(prefs: PreferenceStore, projectOpen: Boolean): Int {
        val completedStored = getCompletedIds(prefs)
        return ChecklistRegistry.items.count { item ->
            isCompleted(item, projectOpen, completedStored)
        }
    }

    /**
     * Example: id open_project becomes key tutorial.checklist.item.open_project.
     */
    private fun itemKey(id: String) = "tutorial.checklist.item.$id"
}
