/*
 * Stores tutorial checklist progress in SettingsRepository: one boolean per item under a shared
 * key prefix, plus the checklist version last seen and last dismissed. shouldShowChecklist
 * compares the dismissed version with CHECKLIST_VERSION, so raising the version shows the
 * checklist again after an older dismissal. Item ids come from ChecklistRegistry.
 */
package com.quameren.desktop.ui.tutorial

import com.quameren.desktop.domain.repository.SettingsRepository

object TutorialChecklist {
    private const val CHECKLIST_KEY_PREFIX = "tutorial.checklist.item."
    private const val SEEN_VERSION_KEY = "tutorial.checklist.seen_version"
    private const val DISMISSED_VERSION_KEY = "tutorial.checklist.dismissed_version"

    /** Current checklist version, stored when the checklist is seen or dismissed. */
    private const val CHECKLIST_VERSION = 3

    fun isItemChecked(settings: SettingsRepository, key: String): Boolean {
        // An item that was never stored reads as unchecked.
        return settings.getBoolean("$CHECKLIST_KEY_PREFIX$key", defaultValue = false)
    }

    fun setItemChecked(settings: SettingsRepository, key: String, checked: Boolean) {
        settings.putBoolean("$CHECKLIST_KEY_PREFIX$key", checked)
    }

    fun markProjectOpened(settings: SettingsRepository) {
        setItemChecked(settings, "open_project", true)
    }

    /**
     * The seen version defaults to 0 and does not affect shouldShowChecklist.
     */
    fun getSeenVersion(settings: SettingsRepository): Int {
        return settings.getInt(SEEN_VERSION_KEY, defaultValue = 0)
    }

    fun setSeenVersion(settings: SettingsRepository) {
        settings.putInt(SEEN_VERSION_KEY, CHECKLIST_VERSION)
    }

    fun getDismissedVersion(settings: SettingsRepository): Int {
        return settings.getInt(DISMISSED_VERSION_KEY, defaultValue = 0)
    }

    fun setDismissedVersion(settings: SettingsRepository) {
        settings.putInt(DISMISSED_VERSION_KEY, CHECKLIST_VERSION)
    }

    fun shouldShowChecklist(settings: SettingsRepository): Boolean {
        // A missing value reads as 0, so the checklist shows until it is dismissed; a stored 3
        // hides it while the version stays 3.
        return getDismissedVersion(settings) < CHECKLIST_VERSION
    }

    fun getVisibleItemIds(settings: SettingsRepository): Set<String> {
        val items = ChecklistRegistry.items
        // Only checked items are returned, in ChecklistRegistry order, de-duplicated by id.
        return items.filter { isItemChecked(settings, it.id) }
            .map { it.id }
            .toSet()
    }

    /**
     * Counts registry items, passing includeAll and the checked ids to isCompleted.
     */
    fun countVisibleItems(settings: SettingsRepository, includeAll: Boolean): Int {
        val visibleIds = getVisibleItemIds(settings)
        return ChecklistRegistry.items.count { item ->
            isCompleted(item, includeAll, visibleIds)
        }
    }
}
