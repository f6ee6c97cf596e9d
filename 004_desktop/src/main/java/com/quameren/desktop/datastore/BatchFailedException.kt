package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Thrown when a batch operation fails.
 *
 * @param parameterSetIndex Index of the parameter set at which the batch failed.
 * @param cause The underlying error.
 */
@StabilityInferred(parameters = 0)
public class BatchFailedException(
    public val parameterSetIndex: Int,
    cause: Throwable,
) : Exception("Batch failed at parameter set $parameterSetIndex", cause)
