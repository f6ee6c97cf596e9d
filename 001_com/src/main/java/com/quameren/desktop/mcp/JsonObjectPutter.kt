/*
 * Adapts a JSON object builder into a two-argument function that puts each key and element into
 * it.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder

internal class JsonObjectPutter(private val builder: JsonObjectBuilder) : (String, JsonElement) -> Unit {
    override fun invoke(key: String, element: JsonElement) {
        builder.put(key, element)
    }
}
