/*
 * A serializable record pairing an issue code and message with a port id.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestIssue(
    val code: String,
    val portId: String,
    val message: String,
)
