/*
 * Serializable description of one release file: id, path, byte size, SHA-256 and an upload flag.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class HostedDashboardReleaseFile(
    val id: String,
    val path: String,
    val bytes: Long,
    val sha256: String,
    val uploaded: Boolean = false
)
