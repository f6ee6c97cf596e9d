/*
 * Immutable result of one backup: file details, SHA-256 digest, the source data and schema
 * revisions, and whether quickCheck passed.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class DatastoreBackupReceipt(
    val path: String,
    val sizeBytes: Long,
    val sha256: String,
    val createdAt: Long,
    val reason: String,
    val sourceDataRevision: Long,
    val sourceSchemaRevision: Long,
    val quickCheckOk: Boolean,
)
