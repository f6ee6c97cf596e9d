/*
 * Holds a close outcome: closed flag, checkpoint completion, remaining WAL bytes, optional detail.
 */
package com.quameren.desktop.datastore

data class DatastoreCloseResult(
    @JvmField val closed: Boolean,
    val checkpointComplete: Boolean,
    val walBytesRemaining: Long,
    val detail: String? = null,
)
