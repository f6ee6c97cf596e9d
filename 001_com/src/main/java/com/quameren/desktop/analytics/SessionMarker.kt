package com.quameren.desktop.analytics

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; pid may be absent when decoding.
 */
@Serializable
private data class SessionMarker(
    val session_id: String,
    val app_version: String,
    val pid: Long? = null,
)
