/*
 * Six serializable worker status values, declared in order from IDLE through CANCELLED.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerStatus {
    IDLE,
    RUNNING,
    COMPLETED,
    PARTIAL_SUCCESS,
    FAILED,
    CANCELLED,
}
