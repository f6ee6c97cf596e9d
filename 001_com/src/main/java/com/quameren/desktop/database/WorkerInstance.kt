/*
 * Immutable value record whose generated equality compares all nine fields; configJson and
 * configSnapshotsJson stay unparsed strings here.
 */
package com.quameren.desktop.database

data class WorkerInstance(
    val id: String,
    val workflowId: String,
    val workerTypeId: String,
    val configJson: String,
    val displayName: String?,
    val workerPluginId: String?,
    val workerVersion: Long?,
    val schemaHash: String?,
    val configSnapshotsJson: String?
)
