/*
 * Stores processed files per worker as absolute paths in memory. The same file passed by different
 * relative paths is therefore counted once.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.workerplugin.sdk.interfaces.StateManager
import java.io.File

/**
 * In-memory, non-persistent StateManager that tracks the absolute paths of
 * processed files per worker.
 */
class PluginStateManagerImpl : StateManager {

    private val processedFiles: MutableMap<String, MutableSet<String>> = mutableMapOf()

    override suspend fun markFileProcessed(workerId: String, file: File) {
        processedFiles.getOrPut(workerId) { mutableSetOf() }.add(file.absolutePath)
    }

    override suspend fun isFileProcessed(workerId: String, file: File): Boolean {
        return processedFiles[workerId]?.contains(file.absolutePath) ?: false
    }

    /**
     * An unknown worker yields an empty list; otherwise files come back rebuilt from the stored
     * absolute paths.
     */
    override suspend fun getProcessedFiles(workerId: String): List<File> {
        return processedFiles[workerId]?.map { File(it) } ?: emptyList()
    }

    /**
     * Removing an unknown worker id does nothing.
     */
    override suspend fun clearWorker(workerId: String) {
        processedFiles.remove(workerId)
    }

    override suspend fun clearAll() {
        processedFiles.clear()
    }
}
