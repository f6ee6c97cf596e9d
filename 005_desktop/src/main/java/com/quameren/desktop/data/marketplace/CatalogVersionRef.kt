/*
 * Serializable record pairing an integer version with a CatalogFileRef, plus optional schemaHash
 * and minAppVersion.
 */
package com.quameren.desktop.data.marketplace

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so decoding accepts input without them.
 */
@Serializable
data class CatalogVersionRef(
    val version: Int,
    val file: CatalogFileRef,
    val schemaHash: String? = null,
    val minAppVersion: String? = null,
)
