/*
 * Immutable record of one artifact promotion: the workflow, run, worker and output port that
 * produced it, its destination and its content hash.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer from this annotation, so every property must itself
 * be serializable.
 */
@Serializable
data class ArtifactPromotionRecord(
    val id: String,
    val workflowId: String,
    val workflowName: String,
    val runId: String,
    val workerId: String,
    val outputPortId: String,
    val artifactIds: List<String>,
    val sourceRunRelativePaths: List<String>,
    val destinationRelativePath: String,
    val destinationKind: String,
    val contentSha256: String,
    val promotedAt: Long,
)
