package com.quameren.desktop.data.marketplace

import kotlinx.serialization.Serializable

/** Project file set: optional `packageFile` and optional `listing`. */
@Serializable
data class CatalogProjectFileSet(
    val packageFile: CatalogFileRef? = null,
    val listing: CatalogFileRef? = null,
)
