/*
 * Holds one assertion's outcome as a serializable type label, pass flag and message.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestAssertionResult(
    val type: String,
    val passed: Boolean,
    val message: String,
)
