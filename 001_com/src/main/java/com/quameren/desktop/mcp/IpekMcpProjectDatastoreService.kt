package com.quameren.desktop.mcp

import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.ErrorCode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Reads the tool's "mode" argument, trimmed and lowercased, or [fallback] when it is missing or empty. */
fun datastoreToolMode(arguments: JsonObject, fallback: String): String =
    (arguments["mode"] as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: fallback

internal fun datastoreError(kind: ErrorCode, message: String): Nothing =
    throw DatastoreException(kind, message)

/**
 * A blank or whitespace-only value counts as absent.
 */
internal fun JsonObject.string(name: String): String? =
    this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

internal fun JsonObject.bool(name: String): Boolean? = this[name]?.jsonPrimitive?.booleanOrNull

internal fun JsonObject.int(name: String): Int? = this[name]?.jsonPrimitive?.intOrNull

internal fun JsonObject.long(name: String): Long? = this[name]?.jsonPrimitive?.longOrNull

/**
 * A missing or non-array field gives an empty list, not an error.
 */
internal fun JsonObject.jsonScalarList(name: String): List<Any?> =
    (this[name] as? JsonArray)?.map { it.toScalar() } ?: emptyList()

/**
 * Every row must itself be an array. An empty outer array yields no rows.
 */
internal fun readParameterSets(value: JsonElement?): List<List<Any?>> {
    val values = value as? JsonArray
        ?: throw IllegalArgumentException("parameterSets must be an array of arrays.")
    return values.map { row ->
        val item = row as? JsonArray
            ?: throw IllegalArgumentException("parameterSets must be an array of arrays.")
        item.map { it.toScalar() }
    }
}

/**
 * Quoted JSON values stay strings, even "true" or "5". Unquoted ones try boolean, then Long, then
 * Double, so 3 becomes 3L and 3.5 becomes 3.5. Anything that parses as none of these is kept as
 * its raw text.
 */
private fun JsonElement.toScalar(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> if (isString) {
        content
    } else {
        booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
    }
    is JsonObject -> throw IllegalArgumentException("Parameters must be JSON null, string, number, or boolean — not an object.")
    else -> throw IllegalArgumentException("Parameters must be JSON null, string, number, or boolean — not an array.")
}
