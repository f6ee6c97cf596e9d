/*
 * Reads a repository's saved publish destination and history from the settings store, stored as
 * JSON under keys built from the owner and repository.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.domain.repository.SettingsRepository

class PublicationRecord(
    private val owner: String,
    private val repository: String,
    private val store: SettingsRepository?,
) {
    fun readDestination(): DashboardPublishDestination? {
        // Null when there is no store, no saved value, or the value fails to decode.
        val raw = store?.getStringOrNull(buildKey("destination")) ?: return null
        return runCatching { DashboardStore.jsonFormat().decodeFromString(DashboardPublishDestination.serializer(), raw) }.getOrNull()
    }

    /**
     * A missing store, a missing value or undecodable JSON all yield an empty default history.
     */
    fun readHistory(): DashboardPublishHistory = store?.getStringOrNull(buildKey("history"))?.let { raw ->
        runCatching { DashboardStore.jsonFormat().decodeFromString(DashboardPublishHistory.serializer(), raw) }.getOrNull()
    } ?: DashboardPublishHistory()

    private fun buildKey(key: String): String = dashboardKey(owner, repository, "publish", key)

    private companion object
}
