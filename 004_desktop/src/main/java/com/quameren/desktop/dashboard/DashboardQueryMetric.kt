/*
 * Records the timing and outcome of one dashboard query and turns it into a JSON object for
 * reporting.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class DashboardQueryMetric(
    val index: Int,
    val label: String?,
    val durationMillis: Long,
    val rowCount: Int?,
    val truncated: Boolean?,
    val errorType: String? = null,
) {
    /** The metric as the MCP reports it; absent optional fields are left out. */
    fun json(): JsonObject = buildJsonObject {
        // index and durationMillis are always written, so every reported metric has at least these
        // two keys.
        put("index", index)
        label?.let { put("label", it) }
        put("durationMillis", durationMillis)
        rowCount?.let { put("rowCount", it) }
        truncated?.let { put("truncated", it) }
        errorType?.let { put("errorType", it) }
    }
}
