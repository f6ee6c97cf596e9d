package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Writes a worker's parameter map (strings, numbers, booleans, enums, lists and maps of them) as a
 * JSON object, and reads it back with whole numbers as Int (Long when too large) and decimals as Double.
 */
object ParameterMapSerializer : KSerializer<Map<String, Any>> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Map<String, Any>) {
        val json = encoder as? JsonEncoder ?: throw SerializationException("Parameters can only be written as JSON")
        json.encodeJsonElement(JsonObject(value.mapValues { toJson(it.value) }))
    }

    override fun deserialize(decoder: Decoder): Map<String, Any> {
        val json = decoder as? JsonDecoder ?: throw SerializationException("Parameters can only be read from JSON")
        val element = json.decodeJsonElement() as? JsonObject ?: throw SerializationException("Parameters must be a JSON object")
        return element.mapNotNull { (key, value) -> fromJson(value)?.let { key to it } }.toMap()
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    private fun fromJson(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            element.intOrNull != null -> element.intOrNull
            element.longOrNull != null -> element.longOrNull
            else -> element.doubleOrNull ?: element.content
        }
        is JsonArray -> element.mapNotNull { fromJson(it) }
        is JsonObject -> element.mapNotNull { (key, value) -> fromJson(value)?.let { key to it } }.toMap()
    }
}
