package com.quameren.desktop.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Body of one capture request. */
@Serializable
data class PostHogCapturePayload(
    @SerialName("api_key") val apiKey: String,
    val event: String,
    @SerialName("distinct_id") val distinctId: String,
    val properties: Map<String, JsonElement>,
    val timestamp: String
)
