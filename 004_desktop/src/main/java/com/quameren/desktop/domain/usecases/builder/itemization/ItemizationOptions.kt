package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import java.io.File

/**
 * How a per-item run resumes an earlier run of the same worker: the items in [priorStates] keep
 * that run's outputs (copied from [sourceFolder]), every other item runs again with the attempt
 * number in [attemptCounts].
 */
data class ItemizationOptions(
    val sourceRunId: String,
    val sourceFolder: File,
    val priorStates: Map<String, WorkerItemRunState>,
    val attemptCounts: Map<String, Int>,
    /** The earlier run's output artifact ids of each reused item. */
    val priorOrigins: Map<String, List<String>>,
)
