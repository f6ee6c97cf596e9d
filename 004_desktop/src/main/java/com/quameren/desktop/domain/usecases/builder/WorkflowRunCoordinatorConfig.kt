package com.quameren.desktop.domain.usecases.builder

/**
 * Workflow run concurrency and lifecycle knobs.
 */
public data class WorkflowRunCoordinatorConfig(
    /** Maximum workflow runs that may run simultaneously. */
    val maxConcurrentWorkflowRuns: Int = 2,
    /** Maximum interactive runs waiting in the queue. */
    val maxQueuedInteractiveRuns: Int = 100,
    /** Watchdog timeout for a workflow run. */
    val workflowWatchdogMs: Long = 24 * 60 * 60 * 1000, // 24h
    /** Grace period after a cancellation request. */
    val cancellationGraceMs: Long = 30_000,
    /** Maximum completed runs to keep in memory. */
    val maxInMemoryCompletedRuns: Int = 500,
)
