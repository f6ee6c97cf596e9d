package com.quameren.desktop.domain.usecases.builder

/**
 * Measured local footprint for one workflow run directory.
 */
data class WorkflowRunStorageInfo(
    val runId: String,
    val runPath: String,
    val hasManifest: Boolean,
    val sizeBytes: Long,
    /**
     * Whether [sizeBytes] is a measured value.
     */
    val sizeBytesKnown: Boolean,
    /**
     * Whether retention policy currently protects the entire run.
     */
    val retentionProtected: Boolean,
    /**
     * Number of artifacts that retention explicitly pins.
     */
    val pinnedArtifactCount: Int,
)
