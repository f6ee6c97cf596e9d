/*
 * Helpers that read typed values out of JSON tool arguments for datastore calls. Optional fields
 * are read leniently, so a missing field gives null or an empty list. List parameters and each
 * parameterSets row go through toScalar, which turns JSON scalars into Kotlin values and rejects
 * nested objects or arrays with IllegalArgumentException.
 */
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

fun JsonObject.datastoreToolMode(fallback: String): String {
    // A missing, JSON-null or blank mode falls back to [fallback]; otherwise the trimmed, lowercased content is used.
    return (this["mode"] as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: fallback
}

private fun datastoreError(code: ErrorCode, message: String): Nothing =
    throw DatastoreException(code, message)

/**
 * Blank content counts as absent. For this and the next three readers, a field holding an object
 * or array throws, because jsonPrimitive requires a primitive.
 */
private fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

private fun JsonObject.bool(name: String): Boolean? = this[name]?.jsonPrimitive?.booleanOrNull

private fun JsonObject.int(name: String): Int? = this[name]?.jsonPrimitive?.intOrNull

private fun JsonObject.long(name: String): Long? = this[name]?.jsonPrimitive?.longOrNull

/**
 * A missing or non-array field yields an empty list instead of an error.
 */
private fun JsonObject.jsonScalarList(name: String): List<Any?> =
    (
        this[name] as? JsonArray
    )?.map { it.toScalar() } ?: emptyList()

private fun readParameterSets(el: JsonElement): List<List<Any?>> {
    // For example, [[1,"a"],[null]] becomes [[1L,"a"],[null]], while [1,2] throws because its rows
    // are not arrays.
    val arr = el as? JsonArray ?: throw IllegalArgumentException("parameterSets must be an array of arrays.")
    return arr.map { row ->
        (
            row as? JsonArray
        )?.map { it.toScalar() }
            ?: throw IllegalArgumentException("parameterSets must be an array of arrays.")
    }
}

private fun JsonElement.toScalar(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> {
        // A quoted "42" stays the String "42" and is not parsed as a number.
        if (isString) {
            content
        } else {
            // An unquoted value is tried as a boolean, then a long, then a double. So true gives a
            // Boolean, 42 gives the Long 42, and 1.5 gives a Double.
            booleanOrNull
                ?: longOrNull
                ?: doubleOrNull
                ?: content
        }
    }

    is JsonObject -> throw IllegalArgumentException("Parameters must be JSON null, string, number, or boolean — not an object.")
    else -> throw IllegalArgumentException("Parameters must be JSON null, string, number, or boolean — not an array.")
}
