/*
 * Reports format version and read-only status; reason and message default to null.
 */
package com.quameren.desktop.datastore

data class DatastorePlatformState(
    val formatVersion: Int,
    val readOnly: Boolean,
    val readOnlyReason: ErrorCode? = null,
    val readOnlyMessage: String? = null,
)
