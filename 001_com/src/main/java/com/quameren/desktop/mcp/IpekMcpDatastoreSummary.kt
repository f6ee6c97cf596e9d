/*
 * Holds a serializable snapshot of a datastore's state: its tables, revision counters, file sizes,
 * capacity and integrity status, and optional timestamps and read-only reason, which are null when
 * absent.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Every field except initialized has a default, so decoding input that leaves them out gives zero
 * counts, an empty table list, "normal" and "ok".
 */
@Serializable
data class IpekMcpDatastoreSummary(
    val initialized: Boolean,
    val tableCount: Int = 0,
    val tables: List<IpekMcpDatastoreTableRef> = emptyList(),
    val tablesTruncated: Boolean = false,
    val dataRevision: Long = 0,
    val schemaRevision: Long = 0,
    val databaseBytes: Long = 0,
    val walBytes: Long = 0,
    val availableDiskBytes: Long? = null,
    val capacityState: String = "normal",
    val integrityStatus: String = "ok",
    val latestVerifiedBackupAt: Long? = null,
    val earliestJournalAt: Long? = null,
    val readOnlyReason: String? = null
)
