package com.quameren.desktop.mcp

import com.quameren.desktop.domain.usecases.workertest.WorkerTestItemSimulation
import com.quameren.desktop.domain.usecases.workertest.WorkerTestStagingException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses the optional `simulateItem` argument into an item simulation
 * request; null when the argument is absent or not an object. Throws when
 * it lacks a non-blank `iteratedInputPortId`.
 */
internal fun JsonObject.simulateItemArg(): WorkerTestItemSimulation? {
    // A simulateItem value that is present but not a JSON object is ignored rather than rejected.
    val simulate = this["simulateItem"] as? JsonObject ?: return null
    val iteratedInputPortId =
        simulate["iteratedInputPortId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw WorkerTestStagingException(
                "simulateItem needs iteratedInputPortId: the input port whose artifacts would become items.",
                code = "invalid_arguments",
            )
    // A missing or non-integer itemIndex becomes 0 and attempt becomes 1, while count stays null.
    val itemIndex = simulate["itemIndex"]?.jsonPrimitive?.intOrNull ?: 0
    val totalItems = simulate["count"]?.jsonPrimitive?.intOrNull
    val attempt = simulate["attempt"]?.jsonPrimitive?.intOrNull ?: 1
    return WorkerTestItemSimulation(iteratedInputPortId, itemIndex, totalItems, attempt)
}
