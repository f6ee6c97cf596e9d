package com.quameren.workerplugin.sdk.interfaces

/** Reports a worker's progress to the host. */
interface ProgressReporter {
    suspend fun reportProgress(current: Int, total: Int, message: String? = null)

    suspend fun reportIndeterminate(message: String)

    suspend fun complete()
}
