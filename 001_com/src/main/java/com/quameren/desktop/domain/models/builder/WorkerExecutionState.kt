/*
 * Tracks a worker's file outcomes keyed by path: successes enter both the processed set and the
 * record map, failures only the map. Mutators change these collections in place and leave status
 * and lastUpdated alone.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.WorkerStatus
import kotlinx.serialization.Serializable

@Serializable
data class WorkerExecutionState(
    val workerId: String,
    val processedFiles: MutableSet<String> = mutableSetOf(),
    val fileRecords: MutableMap<String, FileRecord> = mutableMapOf(),
    val status: WorkerStatus = WorkerStatus.IDLE,
    val lastUpdated: Long = System.currentTimeMillis()
) {
    fun markFileProcessed(path: String, fileName: String, output: String?) {
        processedFiles.add(path)
        fileRecords[path] = FileRecord(
            filePath = path,
            fileName = fileName,
            processedAt = System.currentTimeMillis(),
            output = output,
            error = null
        )
    }

    /**
     * A failure after a success replaces the record but leaves the path in processedFiles.
     */
    fun markFileFailed(path: String, fileName: String, error: String) {
        fileRecords[path] = FileRecord(
            filePath = path,
            fileName = fileName,
            processedAt = System.currentTimeMillis(),
            output = null,
            error = error
        )
    }

    fun isFileProcessed(path: String): Boolean = processedFiles.contains(path)

    /**
     * Returns 0 when no records exist; a missing processedAt counts as 0.
     */
    fun getLastProcessedTime(): Long {
        return fileRecords.values.maxOfOrNull { it.processedAt ?: 0L } ?: 0L
    }
}
