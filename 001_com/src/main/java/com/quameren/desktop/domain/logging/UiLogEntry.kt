package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

data class UiLogEntry(
    val id: Long = idCounter.incrementAndGet(),
    val timestamp: Long = System.currentTimeMillis(),
    val workflowId: String,
    val projectId: String? = null,      // Project this log belongs to
    val runRequestId: String? = null,   // Run request this log belongs to
    val depth: Int,
    val tags: List<String>,
    val message: String,
    val type: LogSeverity,
    val metadata: Map<String, Any> = emptyMap(),
    val workerColor: Color? = null,
    val workerId: String? = null
) {
    companion object {
        private val idCounter = AtomicLong(0)
    }

    /** Get file path from metadata */
    fun getFilePath(): String? = metadata["filePath"] as? String

    /** Get progress info from metadata */
    fun getProgress(): Pair<Int, Int>? {
        // The as? Int casts give null for other numeric types such as Long, so getProgress then
        // returns null.
        val current = metadata["current"] as? Int
        val total = metadata["total"] as? Int
        return if (current != null && total != null) current to total else null
    }

    /** Indentation prefix for log display */
    fun indent(): String = "\u2022".repeat(depth)

    /**
     * Format timestamp for display
     */
    fun formatTimestamp(): String {
        val instant = Instant.ofEpochMilli(timestamp)
        // The pattern has no date part. Times use the system zone, and a formatter is built on
        // every call.
        return DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault())
            .format(instant)
    }
}
