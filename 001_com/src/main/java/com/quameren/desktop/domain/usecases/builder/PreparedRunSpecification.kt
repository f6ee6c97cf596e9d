/*
 * Serializable snapshot of a prepared workflow run, carrying revision, spec hash, preparation
 * time, worker ids and locks, plus optional control-flow and evaluator-version data.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes input missing formatVersion, controlFlowPlanDigest or
 * routeEvaluatorVersions, it uses the defaults 3, null and an empty map.
 */
@Serializable
data class PreparedRunSpecification(
    val formatVersion: Int = 3,
    val workflowId: String,
    val workflowRevision: String,
    val runSpecHash: String,
    val preparedAt: Long,
    val executableWorkerIds: List<String>,
    val workerLocks: List<PreparedWorkerLock>,
    val controlFlowPlanDigest: String? = null,
    val routeEvaluatorVersions: Map<String, Int> = emptyMap()
)
