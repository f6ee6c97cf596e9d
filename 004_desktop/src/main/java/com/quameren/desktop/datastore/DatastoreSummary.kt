/*
 * Carries one snapshot of a datastore's state: a table list whose completeness tablesTruncated
 * reports, data and schema revision counters, database and WAL sizes in bytes, free disk space
 * when it is known, a capacity tier, an integrity status, backup and journal timestamps, and an
 * optional read-only reason.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class DatastoreSummary(
    val initialized: Boolean,
    val tableCount: Int,
    val tables: List<DatastoreTableRef>,
    val tablesTruncated: Boolean,
    val dataRevision: Long,
    val schemaRevision: Long,
    val databaseBytes: Long,
    val walBytes: Long,
    val availableDiskBytes: Long?,
    val capacityState: SizeTier,
    val integrityStatus: String,
    val latestVerifiedBackupAt: Long?,
    val earliestJournalAt: Long?,
    val readOnlyReason: String? = null,
) {
    companion object {
        /**
         * Builds the value for a store that is not set up yet: no tables, zero revisions and
         * sizes, unknown disk space, SizeTier.NORMAL and status "not_initialized", with
         * readOnlyReason left at its null default.
         */
        fun empty() = DatastoreSummary(
            initialized = false,
            tableCount = 0,
            tables = emptyList(),
            tablesTruncated = false,
            dataRevision = 0L,
            schemaRevision = 0L,
            databaseBytes = 0L,
            walBytes = 0L,
            availableDiskBytes = null,
            capacityState = SizeTier.NORMAL,
            integrityStatus = "not_initialized",
            latestVerifiedBackupAt = null,
            earliestJournalAt = null,
        )
    }
}
