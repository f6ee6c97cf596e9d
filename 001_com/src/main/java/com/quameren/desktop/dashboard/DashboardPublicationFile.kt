/*
 * Serializable value pairing a file path with a byte count and SHA-256 string.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class DashboardPublicationFile(
    val path: String,
    val bytes: Long,
    val sha256: String,
)
