/*
 * Serializable record of one parameter issue, with a code, a message and a fatal flag.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestParameterIssue(
    val name: String,
    val code: String,
    val message: String,
    val fatal: Boolean,
)
