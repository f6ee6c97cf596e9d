package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerDebugArtifactManifest
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.domain.usecases.builder.WorkerOutputValidationResult

/**
 * Result of running a worker once per item: its status, item counts and states, and the combined outputs.
 */
internal data class PerItemRunOutcome(
    val status: ItemOutcome,
    val counts: WorkerItemCounts,
    val itemStates: List<WorkerItemRunState> = emptyList(),
    val message: String? = null,
    val outputManifest: WorkerOutputManifest? = null,
    val outputValidation: WorkerOutputValidationResult? = null,
    val debugArtifactManifest: WorkerDebugArtifactManifest? = null,
)
