/*
 * Carries optional version numbers and source-change flags as a kotlinx.serialization data class.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a decoded payload may leave any of them out.
 */
@Serializable
data class IpekMcpOutlineVersion(
    val pinned: Int? = null,
    val latestInstalled: Int? = null,
    val latestBuilt: Int? = null,
    val editableSource: Boolean? = null,
    val sourceChangedSinceLatestBuild: Boolean? = null,
)
