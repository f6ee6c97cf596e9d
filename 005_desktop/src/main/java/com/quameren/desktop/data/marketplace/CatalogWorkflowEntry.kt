/*
 * Serializable record of one catalog workflow, holding its publisher, version, file set, worker
 * references and counts.
 */
package com.quameren.desktop.data.marketplace

import com.quameren.desktop.workerplugins.packages.WorkerPackagePublisher
import kotlinx.serialization.Serializable

/**
 * When decoding, only flowId must be present; kotlinx.serialization fills any omitted property
 * from its default, so a missing category reads as General and missing counts read as 0.
 */
@Serializable
data class CatalogWorkflowEntry(
    val flowId: String,
    val displayName: String = "",
    val description: String = "",
    val category: String = "General",
    val tags: List<String> = emptyList(),
    val publisher: WorkerPackagePublisher? = null,
    val validated: Boolean = false,
    val license: String? = null,
    val latestVersion: Int = 0,
    val minAppVersion: String? = null,
    val files: CatalogWorkflowFileSet = CatalogWorkflowFileSet(),
    val workers: List<CatalogWorkflowWorkerRef> = emptyList(),
    val sampleFileCount: Int = 0,
    val requiredCredentialCount: Int = 0,
    val updatedAt: String? = null
)
