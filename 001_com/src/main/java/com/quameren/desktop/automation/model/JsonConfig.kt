/*
 * Shared Json settings: defaults are written, nulls omitted, unknown keys rejected.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.json.Json

object JsonConfig {
    val json: Json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = false
        classDiscriminator = "type"
    }
}
