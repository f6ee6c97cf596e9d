package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Nullable fields lack defaults, so decoding requires them present, even as null.
 */
@Serializable
data class FileRecord(
    val path: String,
    val hash: String,
    val processedAt: Long?,
    val outputPath: String?,
    val error: String?,
)
