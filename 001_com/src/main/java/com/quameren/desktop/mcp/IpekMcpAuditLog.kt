/*
 * Keeps a newest-first audit trail of tool calls in memory, publishes it through a StateFlow and
 * mirrors it into a preference store when one is supplied. The constructor loads any stored trail.
 * After that, record and clear change memory and storage together under one lock. The stored copy
 * is capped by entry count and encoded length, so fewer entries may survive a restart than are
 * held in memory.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.preferences.PreferenceStore
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class IpekMcpAuditLog(
    private val settingsRepository: PreferenceStore? = null,
    private val maxEntries: Int = 500,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    private val lock = Any()
    // Runs during construction, so it depends on settingsRepository and maxEntries, which are set
    // before this property is initialized.
    private val _entries = MutableStateFlow(loadPersistedEntries())

    val entriesFlow: StateFlow<List<IpekMcpAuditEntry>> = _entries.asStateFlow()

    fun record(
        toolName: String,
        workflowId: String?,
        workerId: String?,
        destructive: Boolean,
        ok: Boolean,
        errorCode: String?,
        message: String,
    ) {
        val entry = IpekMcpAuditEntry(
            id = idFactory(),
            timestampEpochMs = clock(),
            toolName = toolName,
            workflowId = workflowId,
            workerId = workerId,
            destructive = destructive,
            ok = ok,
            errorCode = errorCode,
            message = message,
        )
        synchronized(lock) {
            // Prepending keeps the list newest-first, so take drops the oldest entry. With
            // maxEntries 500 and 500 entries held, the 501st record evicts the oldest one. A
            // maxEntries of zero or less is treated as 1.
            val next = (listOf(entry) + _entries.value).take(maxEntries.coerceAtLeast(1))
            _entries.value = next
            // Persisting inside the lock keeps the stored order consistent with memory when
            // records arrive concurrently.
            persist(next)
        }
    }

    fun clear() {
        synchronized(lock) {
            _entries.value = emptyList()
            settingsRepository?.remove(Keys.AuditEntries)
        }
    }

    /**
     * Newest-first snapshot of the audit trail, taken under the lock.
     */
    fun entries(): List<IpekMcpAuditEntry> = synchronized(lock) { _entries.value.toList() }

    private fun loadPersistedEntries(): List<IpekMcpAuditEntry> {
        val literal = settingsRepository?.getStringOrNull(Keys.AuditEntries) ?: return emptyList()
        if (literal.isBlank()) return emptyList()
        // Unreadable JSON gives an empty trail instead of failing construction.
        return runCatching {
            json.decodeFromString(ListSerializer(IpekMcpAuditEntry.serializer()), literal)
        }.getOrDefault(emptyList())
            .take(maxEntries.coerceAtLeast(1))
    }

    private fun persist(entries: List<IpekMcpAuditEntry>) {
        val repository = settingsRepository ?: return
        // If 500 entries are held, only the newest 64 are candidates for storage.
        var persistable = entries.take(MaxPersistedEntries)
        var encoded = encode(persistable)
        // Drop the oldest entries until the encoded list fits the size limit.
        while (encoded.length > MaxPersistedChars && persistable.isNotEmpty()) {
            // Each pass re-encodes the whole shortened list. If every entry is dropped, an empty
            // JSON array is stored.
            persistable = persistable.dropLast(1)
            encoded = encode(persistable)
        }
        // A storage failure is only logged, so record still keeps the new entry in memory.
        runCatching {
            repository.putString(Keys.AuditEntries, encoded)
        }.onFailure { error ->
            logger.warn(error) {
                "[AgentControl] AUDIT persist failed; keeping ${entries.size} entries in memory only (persistable=${persistable.size}, encodedChars=${encoded.length})"
            }
        }
    }

    private fun encode(entries: List<IpekMcpAuditEntry>): String {
        return json.encodeToString(ListSerializer(IpekMcpAuditEntry.serializer()), entries)
    }

    private companion object {
        val logger: KLogger = KotlinLogging.logger("IpekAI")
        const val MaxPersistedEntries = 64
        val MaxPersistedChars = 8_192
        val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = false
        }
    }

    // Load, persist and clear all share this key.
    object Keys {
        const val AuditEntries = "mcp.audit.entries"
    }
}
