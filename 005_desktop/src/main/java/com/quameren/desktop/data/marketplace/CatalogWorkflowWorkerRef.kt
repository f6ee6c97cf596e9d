/*
 * Serializable worker reference by plugin id and integer version; schemaHash and displayName may
 * be left out of decoded input.
 */
package com.quameren.desktop.data.marketplace

import kotlinx.serialization.Serializable

@Serializable
data class CatalogWorkflowWorkerRef(
    val pluginId: String,
    val version: Int,
    val schemaHash: String? = null,
    val displayName: String = "",
)
