package com.quameren.desktop.data.marketplace

import com.quameren.desktop.workerplugins.schema.PortableWorkerSchema
import kotlinx.serialization.Serializable

/**
 * One row of the catalog: the catalog entry enriched with the
 * publisher-declared metadata.
 */
@Serializable
data class CatalogListing(
    val pluginId: String,
    val versionNumber: Int,
    val displayName: String = "",
    val description: String = "",
    val category: String = "General",
    val tags: List<String> = emptyList(),
    val license: String? = null,
    val homepage: String? = null,
    val author: String? = null,
    val sdkVersion: String? = null,
    val schema: PortableWorkerSchema? = null,
    val readmePresent: Boolean = false,
    val readme: String? = null,
)
