/*
 * Reads and validates fields of a JsonObject payload, trimming strings and enforcing length and
 * item-count limits through require or IllegalArgumentException. dashboardText wraps
 * dashboardTextOrNull and can reject an empty result. The list readers return an empty list for a
 * missing key and fail on the first bad element, naming its index.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun JsonObject.dashboardText(
    key: String,
    required: Boolean,
    maxLength: Int,
    label: String = "dashboard",
): String {
    // A missing or whitespace-only value becomes "", so when required is false the caller gets an
    // empty string, not null.
    val value = dashboardTextOrNull(key, maxLength, label).orEmpty()
    require(!required || value.isNotBlank()) { "$label.$key is required." }
    return value
}

internal fun JsonObject.dashboardTextOrNull(
    key: String,
    maxLength: Int,
    label: String = "dashboard",
): String? {
    // Trimming runs before the length check, so " abc " passes with maxLength 3.
    val value = this[key]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    require(value.length <= maxLength) { "$label.$key exceeds $maxLength characters." }
    return value
}

// A value that is not an array is treated like a missing key.
internal fun JsonObject.dashboardObjects(key: String, maxItems: Int): List<JsonObject> {
    val array = this[key]?.runCatching { jsonArray }?.getOrNull() ?: return emptyList()
    // The count is checked before any element, so an oversized array fails even if every item is
    // valid.
    require(array.size <= maxItems) { "$key supports at most $maxItems items." }
    return array.mapIndexed { index, item ->
        item.runCatching { jsonObject }.getOrNull() ?: throw IllegalArgumentException("$key[$index] must be an object.")
    }
}

// A value that is not an array is treated like a missing key.
internal fun JsonObject.dashboardStrings(key: String, maxItems: Int, maxLength: Int, label: String): List<String> {
    val array = this[key]?.runCatching { jsonArray }?.getOrNull() ?: return emptyList()
    require(array.size <= maxItems) { "$label.$key supports at most $maxItems items." }
    return array.mapIndexed { index, item ->
        item.jsonPrimitive.contentOrNull?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= maxLength }
            ?: throw IllegalArgumentException("$label.$key[$index] must be a non-empty string of at most $maxLength characters.")
    }
}
