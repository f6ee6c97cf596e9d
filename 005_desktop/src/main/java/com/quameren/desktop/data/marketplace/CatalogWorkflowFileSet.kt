/*
 * Serializable holder for two optional catalog file references, each defaulting to null when
 * absent.
 */
package com.quameren.desktop.data.marketplace

import kotlinx.serialization.Serializable

@Serializable
data class CatalogWorkflowFileSet(
    val packageFile: CatalogFileRef? = null,
    val listing: CatalogFileRef? = null,
)
