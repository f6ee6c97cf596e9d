/*
 * Immutable record of one applied migration; equality also compares the checksum string and
 * destructive flag.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class DatastoreAppliedMigration(
    val version: Int,
    val description: String,
    val appliedAt: Long,
    val destructive: Boolean,
    val checksumSha256: String,
)
