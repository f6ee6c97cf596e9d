/*
 * Holds one hosted dashboard release as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

/**
 * Because of their null defaults, input may omit dataAsOf and validatedAt and still decode.
 */
@Serializable
data class HostedDashboardRelease(
    val id: String,
    val destinationId: String,
    val candidateHash: String,
    val state: String,
    val entryPath: String,
    val routeCount: Int,
    val totalBytes: Long,
    val dataAsOf: Long? = null,
    val createdAt: Long,
    val validatedAt: Long? = null,
)
