package com.quameren.desktop.workerplugins.provenance

import kotlinx.serialization.Serializable

/**
 * The per-plugin provenance record. [origin] is always present; the install/catalog
 * fields default to null/zero/empty when absent.
 */
@Serializable
data class WorkerProvenanceRecord(
    val origin: WorkerOrigin,
    val installedAt: Long = 0L,
    val installedFrom: String? = null,
    val catalogEtag: String? = null,
    val catalogVersions: List<Int> = emptyList(),
)
