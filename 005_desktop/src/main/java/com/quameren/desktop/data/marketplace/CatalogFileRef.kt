/*
 * Carries a catalog file's url, sha256 and size through kotlinx serialization.
 */
package com.quameren.desktop.data.marketplace

import kotlinx.serialization.Serializable

/**
 * Decoded input that omits size gets the default 0.
 */
@Serializable
data class CatalogFileRef(
    val url: String,
    val sha256: String,
    val size: Long = 0,
)
