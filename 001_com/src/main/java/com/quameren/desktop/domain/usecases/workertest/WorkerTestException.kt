/*
 * An exception that carries a code string and optional details beside its message.
 */
package com.quameren.desktop.domain.usecases.workertest

class WorkerTestException(
    message: String,
    val code: String,
    val details: String? = null,
) : Exception(message)
