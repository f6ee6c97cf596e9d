package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/**
 * One reviewed item of a [ReviewSnapshot]: its kind, id and pending version.
 */
@Serializable
internal data class ReviewEntry(
    val kind: String,
    val itemId: String,
    val version: Long,
)
