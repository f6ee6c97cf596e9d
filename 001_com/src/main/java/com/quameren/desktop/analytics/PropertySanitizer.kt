package com.quameren.desktop.analytics

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Turns event properties into JSON values. The user's home folder in any text is replaced by
 * "~", so paths do not carry the account name.
 */
class PropertySanitizer(
    private val homeDir: String? = System.getProperty("user.home")?.takeIf { it.length > 1 }
) {
    fun sanitize(properties: Map<String, Any?>): Map<String, JsonElement> =
        properties.mapValues { (_, value) -> toJson(value) }

    fun sanitize(text: String): String =
        if (homeDir == null) text else text.replace(homeDir, "~")

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(sanitize(value))
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(sanitize(value.toString()))
    }
}
