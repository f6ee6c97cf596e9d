/*
 * Holds a serializable record of the path chosen for a route, with its revision, evaluator
 * version, fingerprint and evaluation time.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as field names, so renaming one breaks
 * reading of already-encoded data.
 */
@Serializable
data class RouteDecisionSummary(
    val routeId: String,
    val selectedPathId: String,
    val routeRevision: String,
    val evaluatorVersion: Int,
    val sourceFingerprint: String,
    val decisionRecordPath: String,
    val evaluatedAt: Long
)
