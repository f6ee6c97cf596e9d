/*
 * Serializable record of a datastore snapshot's state; revision, database and WAL byte sizes and
 * unavailable reason default to null when not supplied.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestDatastoreSnapshotCandidate(
    val initialized: Boolean,
    val dataRevision: Long? = null,
    val databaseBytes: Long? = null,
    val walBytes: Long? = null,
    val requiresLargeConfirmation: Boolean = false,
    val unavailableReason: String? = null,
)
