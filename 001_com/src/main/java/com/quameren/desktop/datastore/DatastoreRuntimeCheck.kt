/*
 * Result of one SQLite runtime probe: reported and parsed versions, driver version, verdict and
 * failure text.
 */
package com.quameren.desktop.datastore

internal data class DatastoreRuntimeCheck(
    val reportedVersion: String?,
    val parsedVersion: SqliteRuntimeVersion?,
    val driverVersion: String?,
    val safe: Boolean,
    val failure: String?,
)
