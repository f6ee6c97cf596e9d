package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

/** Compact table reference for summary. */
@StabilityInferred(parameters = 1)
data class DatastoreTableRef(
    val name: String,
    val owner: String?,
)
