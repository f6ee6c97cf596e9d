package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/**
 * Private at top level, so only code in this file can use it.
 */
@Serializable
private data class ReviewEntry(
    val kind: String,
    val itemId: String,
    val version: Long,
)
