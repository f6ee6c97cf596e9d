/*
 * Serializable record tying a list of artifact entries to one worker's output port, stamped with a
 * creation time.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * If artifacts or createdAt are missing when decoding, they become an empty list or the current
 * clock time in milliseconds.
 */
@Serializable
data class OutputPortArtifactManifest(
    val workerId: String,
    val outputPortId: String,
    val outputPortLabel: String,
    val artifacts: List<OutputArtifactEntry> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
)
