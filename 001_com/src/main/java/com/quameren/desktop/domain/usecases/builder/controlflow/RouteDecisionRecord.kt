/*
 * Serializable record of one route's evaluation, holding its per-path results and the selected
 * path id.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import kotlinx.serialization.Serializable

/**
 * Missing schemaVersion decodes as 1; other fields are required.
 */
@Serializable
data class RouteDecisionRecord(
    val schemaVersion: Int = 1,
    val evaluatorVersion: Int,
    val routeId: String,
    val routeLabel: String,
    val routeRevision: String,
    val evaluatedAt: Long,
    val source: RouteSourceRecord,
    val pathEvaluations: List<PathEvaluationRecord>,
    val selectedPathId: String,
)
