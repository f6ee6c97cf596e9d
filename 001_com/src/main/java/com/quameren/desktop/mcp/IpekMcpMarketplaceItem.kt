/*
 * Immutable record of one catalog entry, which kotlinx.serialization can encode and decode.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * When decoding, only kind, id, displayName, latestVersion, category and state must be present;
 * any other missing field takes its default: an empty list, false, an empty string or null.
 */
@Serializable
data class IpekMcpMarketplaceItem(
    val kind: String,
    val id: String,
    val displayName: String,
    val latestVersion: Int,
    val category: String,
    val tags: List<String> = emptyList(),
    val validated: Boolean = false,
    val state: String,
    val installedVersion: Int? = null,
    val description: String = "",
    val matchedFields: List<String> = emptyList(),
    val workerCount: Int? = null,
    val sampleFileCount: Int? = null,
    val requiredCredentialCount: Int? = null,
)
