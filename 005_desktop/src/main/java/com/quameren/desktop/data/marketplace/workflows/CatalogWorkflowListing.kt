/*
 * Describes one workflow entry in a marketplace catalog as a serializable value, bundling its
 * metadata with worker dependencies, a graph preview and a setup preview.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * Only flowId and versionNumber lack defaults, so decoding requires them; any other field may be
 * missing from the input and then takes its default, such as category "General".
 */
@Serializable
public data class CatalogWorkflowListing(
    val flowId: String,
    val versionNumber: Int,
    val displayName: String = "",
    val description: String = "",
    val category: String = "General",
    val tags: List<String> = emptyList(),
    val license: String? = null,
    val homepage: String? = null,
    val author: String? = null,
    val readme: String? = null,
    val workers: List<CatalogWorkflowWorkerDependency> = emptyList(),
    val graph: WorkflowGraphPreview = WorkflowGraphPreview(),
    val setup: WorkflowSetupPreview = WorkflowSetupPreview(),
)
