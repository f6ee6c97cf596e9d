/*
 * Serializable record of a worker-test datastore: a required availability flag and kind, plus
 * hash, run-relative path, size and source revisions, each defaulting to null.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestDatastoreIsolation(
    val available: Boolean,
    val kind: String,
    val sha256: String? = null,
    val runRelativePath: String? = null,
    val sizeBytes: Long? = null,
    val sourceDataRevision: Long? = null,
    val sourceSchemaRevision: Long? = null,
)
