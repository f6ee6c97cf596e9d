package com.quameren.desktop.data.marketplace

import kotlinx.serialization.Serializable

/**
 * Per-format file descriptors. Every entry is optional. Key `ipek` holds the editable file.
 */
@Serializable
data class CatalogFileSet(
    val ipek: CatalogFileRef? = null,
    val source: CatalogFileRef? = null,
    val listing: CatalogFileRef? = null,
)
