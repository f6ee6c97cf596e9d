/*
 * Turns a finished DashboardViewRun into a JSON object for callers outside this package. Optional
 * fields are left out instead of written as null. Unavailable datasets and warnings appear only
 * when non-empty. Requested datasets, text and html are added only when withDetails is true, with
 * text and html cut to maxTextLength.
 */
package com.quameren.desktop.dashboard

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal val logger: KLogger = KotlinLogging.logger {}

/**
 * Renders a DashboardViewRun as a JSON object.
 */
// Text and html are cut to maxTextLength characters.
fun toJson(
    viewRun: DashboardViewRun,
    withDetails: Boolean,
    maxTextLength: Int = 160_000,
): JsonObject = buildJsonObject {
    put("page", viewRun.state.page)
    // Each key maps to an array, so repeated values keep their order, e.g. region=[north, south]
    // becomes {"region": ["north", "south"]}.
    put("parameters", JsonObject(viewRun.state.params.mapValues { (_, values) ->
        JsonArray(values.map { JsonPrimitive(it) })
    }))
    put("status", viewRun.status)
    // A page that finished with errors still counts as rendered.
    put("rendered", viewRun.isOk || viewRun.status == "errors")
    // Written only when known, so a reader must treat a missing key as unknown, not zero.
    viewRun.renderMillis?.let { put("renderMillis", it) }
    viewRun.nodes?.let { put("nodes", it) }
    put("errors", JsonArray(viewRun.errors.map { error ->
        buildJsonObject {
            put("kind", error.kind)
            error.message?.let { put("message", it) }
        }
    }))
    // Present only when non-empty.
    if (viewRun.unavailableDatasets.isNotEmpty()) {
        put("unavailableDatasets", JsonArray(viewRun.unavailableDatasets.map { JsonPrimitive(it) }))
    }
    // Present only when non-empty.
    if (viewRun.warnings.isNotEmpty()) {
        put("warnings", JsonArray(viewRun.warnings.map { warning ->
            buildJsonObject {
                put("kind", warning.kind)
                warning.message?.let { put("message", it) }
            }
        }))
    }
    if (withDetails) {
        put("datasetsRequested", JsonArray(viewRun.datasetsRequested.map { JsonPrimitive(it) }))
        // Text is cut silently, with no total-length or truncated field.
        viewRun.text?.let { put("text", it.take(maxTextLength)) }
        viewRun.html?.let {
            put("html", it.take(maxTextLength))
            // The full length is kept so a reader can tell how much was cut; a 200000-character
            // page with the default limit gives htmlTruncated true.
            put("htmlTotalChars", it.length)
            put("htmlTruncated", it.length > maxTextLength)
        }
    }
    // Always written; 0 when the run never set it.
    put("elapsedMillis", viewRun.elapsedMillis)
}
