package com.quameren.desktop.domain.usecases.builder

/**
 * Thrown when the worker this one depends on has failed.
 */
class PredecessorFailedException(
    val workerName: String,
    val reason: String,
) : Exception("Predecessor worker $workerName failed: $reason")
