/*
 * Records a RunRequest with its CoordinatedRunStatus and timestamps; fields other than request,
 * status, createdAt and updatedAt default to null.
 */
package com.quameren.desktop.domain.usecases.builder

data class CoordinatedRunSnapshot(
    val request: RunRequest,
    val status: CoordinatedRunStatus,
    val reasonCode: String? = null,
    val message: String? = null,
    val runId: String? = null,
    val runPath: String? = null,
    val workflowRevision: String? = null,
    val runSpecHash: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
)
