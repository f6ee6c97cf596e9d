/*
 * Carries a serializable view of a worker's activity at one moment, with its status, timestamps,
 * byte and event counts, optional timeout settings and totals. Two derived flags classify the
 * status.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
public data class WorkerActivitySnapshot(
    val status: WorkerActivityStatus = WorkerActivityStatus.UNAVAILABLE,
    val startedAt: Long? = null,
    val lastActivityAt: Long? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val byteCount: Long = 0,
    val eventCount: Long = 0,
    val lastSource: WorkerActivitySource? = null,
    val message: String? = null,
    val silenceWarningSeconds: Long? = null,
    val stallTimeoutSeconds: Long? = null,
    val totalTimeoutSeconds: Long? = null,
    val byteTotal: Long? = null,
    val eventTotal: Long? = null,
    val itemTotal: Long? = null,
) {
    /**
     * UNAVAILABLE is the default status, so a snapshot built with no arguments reports false.
     */
    val isAvailable: Boolean
        get() = status != WorkerActivityStatus.UNAVAILABLE

    /**
     * STALLED counts as terminal alongside COMPLETED, FAILED and CANCELLED.
     */
    val isTerminal: Boolean
        get() = status in setOf(
            WorkerActivityStatus.STALLED,
            WorkerActivityStatus.COMPLETED,
            WorkerActivityStatus.FAILED,
            WorkerActivityStatus.CANCELLED,
        )
}
