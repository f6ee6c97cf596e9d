package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

/** Table detail. */
@StabilityInferred(parameters = 1)
data class DatastoreTableInfo(
    val name: String,
    val owner: String?,
    val schemaVersion: Int?,
    val isPlatformTable: Boolean,
    @JvmField val rowCount: Long? = null,
    val lastWriterActorKind: String? = null,
    val lastWriterActorKey: String? = null,
    val lastWrittenAt: Long? = null,
)
