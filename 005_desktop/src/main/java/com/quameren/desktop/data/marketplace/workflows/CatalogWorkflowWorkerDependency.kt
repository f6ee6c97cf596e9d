/*
 * Serializable plugin id and version pair; schema hash and package file default to null, display
 * name to empty.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.data.marketplace.CatalogFileRef
import kotlinx.serialization.Serializable

@Serializable
data class CatalogWorkflowWorkerDependency(
    val pluginId: String,
    val version: Int,
    val schemaHash: String? = null,
    val displayName: String = "",
    val packageFile: CatalogFileRef? = null,
)
