package com.quameren.workerplugin.sdk.interfaces

import java.io.File

/** Tracks which files a worker has already processed. */
interface StateManager {
    suspend fun markFileProcessed(workerId: String, file: File)

    suspend fun isFileProcessed(workerId: String, file: File): Boolean

    suspend fun getProcessedFiles(workerId: String): List<File>

    suspend fun clearWorker(workerId: String)

    suspend fun clearAll()
}
