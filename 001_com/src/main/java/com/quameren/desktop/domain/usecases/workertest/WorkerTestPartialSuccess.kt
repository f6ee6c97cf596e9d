/*
 * Serializable counts of succeeded and failed files for a partially successful test.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestPartialSuccess(
    val filesSucceeded: Int,
    val filesFailed: Int,
)
