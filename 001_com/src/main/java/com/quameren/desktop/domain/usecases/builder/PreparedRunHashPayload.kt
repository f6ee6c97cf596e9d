/*
 * Bundles a workflow revision, worker id lists, locks, input and route states and contract
 * references into one private class that kotlinx.serialization can encode as a single value.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.serialization.Serializable

/**
 * The serialization plugin builds the serializer from these properties, and since the class is
 * private, only code in this file can create or encode it.
 */
@Serializable
private data class PreparedRunHashPayload(
    val workflowRevision: String,
    val executableWorkerIds: List<String>,
    val blockedWorkerIds: List<String>,
    val workerLocks: List<PreparedWorkerLock>,
    val directInputStates: List<PreparedPathState>,
    val pinnedInputStates: List<PreparedPinState>,
    val controlFlowPlanDigest: String,
    val routeEvaluatorVersions: Map<String, Int>,
    val routeSourcePathStates: List<PreparedPathState>,
    val routePinnedSourceStates: List<PreparedPinState>,
    val routeContractRefs: List<ContractRefSnapshot>,
)
