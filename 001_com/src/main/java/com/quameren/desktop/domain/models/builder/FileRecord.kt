/*
 * Serializable record pairing a file's path and name with a nullable processing time, output and
 * error.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
data class FileRecord(
    val filePath: String,
    val fileName: String,
    val processedAt: Long?,
    val output: String?,
    val error: String?,
)
