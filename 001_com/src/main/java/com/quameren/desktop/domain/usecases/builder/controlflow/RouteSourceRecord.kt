/*
 * Serializable value describing one route source; when omitted, producer terminal status defaults
 * to null and retry count to zero.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import kotlinx.serialization.Serializable

@Serializable
data class RouteSourceRecord(
    val kind: String,
    val identity: String,
    val fingerprint: String,
    val artifactCount: Int,
    val producerTerminalStatus: String? = null,
    val retryCount: Int = 0,
)
