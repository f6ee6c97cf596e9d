package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

/**
 * Immutable representation of a single log entry rendered in the UI.
 */
data class UiLogEntry(
    val id: Long = nextId.incrementAndGet(),
    val timestamp: Long = System.currentTimeMillis(),
    val workflowId: String,
    val projectId: String? = null,
    val runRequestId: String? = null,
    val depth: Int,
    val tags: List<String>,
    val message: String,
    val type: LogLevel,
    val metadata: Map<String, Any> = emptyMap(),
    val workerColor: Color? = null,
) {

    /**
     * Human-readable timestamp formatted for display.
     */
    fun formatTimestamp(): String {
        val instant = Instant.ofEpochMilli(timestamp)
        // Uses the JVM default zone at call time, so output follows the machine's clock settings.
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault())
        return formatter.format(instant)
    }

    /**
     * Build indentation string based on the entry depth.
     */
    fun indentation(): String = "•".repeat(depth * 1)

    /**
     * Optional file path associated with the entry, if present.
     */
    fun getFilePath(): String? = metadata["filePath"] as? String

    /**
     * Progress information for range log entries.
     */
    fun getProgress(): Pair<Int, Int>? {
        // Only Int values count. A Long or other number stored under these keys yields null.
        val current = metadata["current"] as? Int
        val total = metadata["total"] as? Int
        return if (current != null && total != null) current to total else null
    }

    /**
     * The counter is shared by all entries. incrementAndGet means the first id is 1, and copy()
     * keeps the existing id.
     */
    companion object {
        /**
         * Monotonic counter used to assign unique identifiers to log entries.
         */
        private val nextId = AtomicLong(0)
    }
}
