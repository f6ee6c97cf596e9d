/*
 * Turns a tool-argument JSON object into a SimulateItemRequest, rejecting a missing or blank port
 * id and filling defaults for item index and attempt.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.usecases.workertest.SimulateItemRequest
import com.quameren.desktop.domain.usecases.workertest.WorkerTestException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Extracts a `simulateItem` block from tool arguments; null when the block is absent. */
internal fun JsonObject.simulateItemArg(): SimulateItemRequest? {
    // A simulateItem value that is present but not a JSON object also yields null rather than an
    // error.
    val o = this["simulateItem"] as? JsonObject ?: return null
    // A blank string counts as missing, and the exception carries the invalid_arguments code.
    val port = o["iteratedInputPortId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        ?: throw WorkerTestException(
            "simulateItem needs iteratedInputPortId: the input port whose artifacts would become items.",
            "invalid_arguments",
        )
    // An absent or non-integer itemIndex becomes 0 and attempt becomes 1, while count stays null;
    // for example, {"count":"x"} gives a null count.
    return SimulateItemRequest(
        iteratedInputPortId = port,
        itemIndex = o["itemIndex"]?.jsonPrimitive?.intOrNull ?: 0,
        count = o["count"]?.jsonPrimitive?.intOrNull,
        attempt = o["attempt"]?.jsonPrimitive?.intOrNull ?: 1,
    )
}
