/*
 * Signals a staging failure with a code string and optional port id.
 */
package com.quameren.desktop.domain.usecases.workertest

class WorkerTestStagingException(
    message: String,
    val code: String,
    val portId: String? = null,
) : Exception(message)
