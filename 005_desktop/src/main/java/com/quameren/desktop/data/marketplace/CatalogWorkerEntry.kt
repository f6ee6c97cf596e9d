package com.quameren.desktop.data.marketplace

import com.quameren.desktop.workerplugins.packages.WorkerPackagePublisher
import kotlinx.serialization.Serializable

/**
 * One worker package in the catalog. Only `pluginId` and `displayName` are required;
 * every other field falls back to its default when absent.
 */
@Serializable
data class CatalogWorkerEntry(
    val pluginId: String,
    val displayName: String,
    val description: String = "",
    val category: String = DEFAULT_CATEGORY,
    val tags: List<String> = emptyList(),
    val icon: String? = null,
    val color: String? = null,
    val publisher: WorkerPackagePublisher? = null,
    val validated: Boolean = false,
    val license: String? = null,
    val latestVersion: Int = 0,
    val sdkMajor: Int? = null,
    val minAppVersion: String? = null,
    val files: CatalogFileSet = CatalogFileSet(),
    val updatedAt: String? = null,
    val versions: List<CatalogVersionRef> = emptyList(),
) {
    /**
     * Entries whose catalog data omits `category` are decoded with this value, so it is the bucket
     * for uncategorised workers.
     */
    companion object {
        /**
         * Changing this string moves every such entry into the renamed category the next time the
         * catalog is decoded.
         */
        const val DEFAULT_CATEGORY = "General"
    }
}
