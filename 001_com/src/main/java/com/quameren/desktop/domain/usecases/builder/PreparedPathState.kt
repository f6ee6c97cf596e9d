/*
 * Serializable record of a path's existence and kind, plus optional size, timestamp, SHA-256 hash
 * and entry count.
 */
package com.quameren.desktop.domain.usecases.builder

import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so a state can be built from path, exists and directory
 * alone.
 */
@Serializable
data class PreparedPathState(
    val path: String,
    val exists: Boolean,
    val directory: Boolean,
    val sizeBytes: Long? = null,
    val modifiedAt: Long? = null,
    val contentSha256: String? = null,
    val entryCount: Long? = null,
)
