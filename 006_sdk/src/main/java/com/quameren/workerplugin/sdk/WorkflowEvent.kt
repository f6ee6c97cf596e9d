package com.quameren.workerplugin.sdk

/**
 * Events emitted by workers.
 * 
 * All worker-related events include [workerId] to identify which specific worker
 * emitted the event.
 */
sealed class WorkflowEvent {
    /**
     * Worker started processing.
     */
    data class WorkerStarted(val workerId: String) : WorkflowEvent()
    
    /**
     * Worker completed successfully.
     */
    data class WorkerCompleted(val workerId: String) : WorkflowEvent()
    
    /**
     * Worker completed with some files succeeded and some failed (partial success).
     * 
     * The [failures] list provides file-level failure details identifying which files
     * failed and why.
     */
    data class WorkerPartialSuccess(
        val workerId: String,
        val warning: String,
        val filesSucceeded: Int = 0,
        val filesFailed: Int = 0,
        val failures: List<FileFailure> = emptyList()
    ) : WorkflowEvent()
    
    /**
     * Worker failed with error.
     */
    data class WorkerFailed(val workerId: String, val error: String, val throwable: Throwable? = null) : WorkflowEvent()

    /**
     * Worker was cancelled.
     */
    data class WorkerCancelled(val workerId: String) : WorkflowEvent()

    /**
     * File processed by worker.
     */
    data class FileProcessed(val workerId: String, val inputFile: java.io.File, val outputFile: java.io.File?) : WorkflowEvent()

    /**
     * File added to worker output.
     */
    data class FileAdded(val workerId: String, val file: java.io.File) : WorkflowEvent()

    /**
     * Worker status changed.
     */
    data class WorkerStatusChanged(val workerId: String, val status: com.quameren.workerplugin.sdk.domain.WorkerStatus) : WorkflowEvent()

    /**
     * Custom event from worker.
     */
    data class Custom(val workerId: String, val eventType: String, val data: Map<String, Any> = emptyMap()) : WorkflowEvent()
}
