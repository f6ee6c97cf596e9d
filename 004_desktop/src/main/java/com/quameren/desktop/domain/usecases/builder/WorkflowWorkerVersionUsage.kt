package com.quameren.desktop.domain.usecases.builder

/**
 * One workflow's uses of a specific worker plugin's specific [versionNumber] — non-null is a
 * concrete version; null is an unversioned reference.
 *
 * Built by [collectWorkerVersionUsages].
 */
data class WorkflowWorkerVersionUsage(
    val workflowId: String,
    val workflowName: String,
    val pluginId: String,
    val versionNumber: Int?,
    val workerIds: List<String>,
)
