/*
 * Serializable snapshot-candidate state: an initialized flag, optional revision and database/WAL
 * byte counts, a large-confirmation flag defaulting to false, and an optional unavailable reason.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerTestSnapshotCandidate(
    val initialized: Boolean,
    val dataRevision: Long? = null,
    val databaseBytes: Long? = null,
    val walBytes: Long? = null,
    val requiresLargeConfirmation: Boolean = false,
    val unavailableReason: String? = null,
)
