package com.quameren.workerplugin.sdk.datastore

/** Summary of a streamed query. */
data class DatastoreStreamSummary(
    val rowsVisited: Long,
    val returnedBytes: Long,
    val truncated: Boolean,
)
