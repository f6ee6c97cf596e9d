/*
 * Holds one RunTask row as an immutable value whose nullable properties match the table's nullable
 * columns.
 */
package com.quameren.desktop.automation2

/**
 * As a data class, two records are equal only when all seventeen fields match.
 */
public data class RunTaskRecord(
    public val runRequestId: String,
    public val projectId: String,
    public val workflowId: String,
    public val source: String,
    public val sourceClient: String?,
    public val scheduleId: String?,
    public val occurrenceId: String?,
    public val status: String,
    public val reasonCode: String?,
    public val runId: String?,
    public val runRelativePath: String?,
    public val workflowRevision: String?,
    public val runSpecHash: String?,
    public val createdAt: Long,
    public val updatedAt: Long,
    public val startedAt: Long?,
    public val finishedAt: Long?,
)
