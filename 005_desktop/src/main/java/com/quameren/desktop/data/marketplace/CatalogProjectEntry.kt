package com.quameren.desktop.data.marketplace

import com.quameren.desktop.workerplugins.packages.WorkerPackagePublisher
import kotlinx.serialization.Serializable

/**
 * Catalog entry for a project template. Carries project-level metadata + composition counts,
 * along with the worker composition refs (workers/files).
 */
@Serializable
data class CatalogProjectEntry(
    val projectTemplateId: String,
    val displayName: String = "",
    val description: String = "",
    val category: String = "General",
    val tags: List<String> = emptyList(),
    val icon: String? = null,
    val color: String? = null,
    val publisher: WorkerPackagePublisher? = null,
    val validated: Boolean = false,
    val license: String? = null,
    val latestVersion: Int = 0,
    val minAppVersion: String? = null,
    val files: CatalogProjectFileSet = CatalogProjectFileSet(),
    val versions: List<CatalogVersionRef> = emptyList(),
    val workers: List<CatalogWorkflowWorkerRef> = emptyList(),
    val workflowCount: Int = 0,
    val dashboardCount: Int = 0,
    val sampleFileCount: Int = 0,
    val requiredCredentialCount: Int = 0,
    val includesData: Boolean = false,
    val dataBytes: Long = 0,
    val updatedAt: String? = null,
)
