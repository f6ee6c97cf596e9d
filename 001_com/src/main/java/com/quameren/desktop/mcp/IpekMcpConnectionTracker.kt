package com.quameren.desktop.mcp

import com.quameren.desktop.domain.preferences.PreferenceStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** One client seen by the MCP server: its name (null when it gave none) and its last request time. */
data class IpekMcpClientConnection(
    val clientName: String?,
    val lastActivityAtMs: Long,
)

/**
 * Connection activity for the AI connection pill. [current] is the client seen since the server
 * started and is cleared when it stops; [lastSeen] survives restarts through the settings store, so
 * it is null only before the first client ever connected.
 */
class IpekMcpConnectionTracker(
    private val settingsRepository: PreferenceStore? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val _current = MutableStateFlow<IpekMcpClientConnection?>(null)
    val current: StateFlow<IpekMcpClientConnection?> = _current.asStateFlow()

    private val _lastSeen = MutableStateFlow(loadLastSeen())
    val lastSeen: StateFlow<IpekMcpClientConnection?> = _lastSeen.asStateFlow()

    fun recordInitialized(clientName: String?) = record(clientName)

    fun recordActivity(clientName: String?) = record(clientName)

    /** Forgets the live connection; the persisted last-seen client stays. */
    fun clear() {
        _current.value = null
    }

    private fun record(clientName: String?) {
        // A request without a known name keeps the name last seen for this server run.
        val name = clientName ?: _current.value?.clientName
        val connection = IpekMcpClientConnection(clientName = name, lastActivityAtMs = clock())
        _current.value = connection
        _lastSeen.value = connection
        settingsRepository?.let { store ->
            if (name != null) store.putString(Keys.CLIENT_NAME, name) else store.remove(Keys.CLIENT_NAME)
            store.putString(Keys.LAST_ACTIVITY_MS, connection.lastActivityAtMs.toString())
        }
    }

    private fun loadLastSeen(): IpekMcpClientConnection? {
        val store = settingsRepository ?: return null
        val at = store.getStringOrNull(Keys.LAST_ACTIVITY_MS)?.toLongOrNull() ?: return null
        return IpekMcpClientConnection(clientName = store.getStringOrNull(Keys.CLIENT_NAME), lastActivityAtMs = at)
    }

    private object Keys {
        const val CLIENT_NAME = "mcp.lastClient.name"
        const val LAST_ACTIVITY_MS = "mcp.lastClient.activityMs"
    }
}
