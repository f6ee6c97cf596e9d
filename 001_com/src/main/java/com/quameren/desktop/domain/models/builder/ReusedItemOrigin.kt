/*
 * Serializable run and item id pair; artifactIds defaults to empty when absent from input.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
data class ReusedItemOrigin(
    val runId: String,
    val itemId: String,
    val artifactIds: List<String> = emptyList(),
)
