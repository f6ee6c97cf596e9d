/*
 * Serializable record of one debug artifact file: its paths, size in bytes, and optional timestamp
 * and item link.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * The four nullable fields default to null, so decoding accepts input that omits them.
 */
@Serializable
data class DebugArtifactEntry(
    val id: String,
    val path: String,
    val runRelativePath: String,
    val sizeBytes: Long,
    val modifiedAt: Long? = null,
    val itemId: String? = null,
    val itemIndex: Int? = null,
    val itemKey: String? = null,
)
