package com.quameren.desktop.domain.usecases.builder

/**
 * Thrown when a predecessor worker failed.
 */
class PredecessorWorkerException(
    val workerId: String,
    val reason: String,
) : Exception("Predecessor worker $workerId failed: $reason")
