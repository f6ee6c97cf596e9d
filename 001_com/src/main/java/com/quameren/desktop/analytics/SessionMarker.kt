package com.quameren.desktop.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as session_id, app_version and pid; pid may be absent when decoding.
 */
@Serializable
internal data class SessionMarker(
    @SerialName("session_id") val sessionId: String,
    @SerialName("app_version") val appVersion: String,
    val pid: Long? = null,
)
