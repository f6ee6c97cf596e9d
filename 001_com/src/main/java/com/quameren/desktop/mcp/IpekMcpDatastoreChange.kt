/*
 * Serializable record of one datastore change, with its actor, outcome and optional details.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input.
 */
@Serializable
data class IpekMcpDatastoreChange(
    val journalId: Long,
    val at: Long,
    val operation: String,
    val status: String,
    val actorKind: String,
    val actorKey: String,
    val runId: String? = null,
    val workerInstanceId: String? = null,
    val rowsAffected: Long? = null,
    val tables: List<String> = emptyList(),
    val errorCode: String? = null,
)
