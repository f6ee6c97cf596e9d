/*
 * Immutable value holding installed and built version numbers plus source-editability and
 * source-change flags; nullable fields may be absent.
 */
package com.quameren.desktop.mcp

internal data class IpekMcpWorkerVersionFacts(
    val latestInstalled: Int?,
    val latestBuilt: Int?,
    val editableSource: Boolean,
    val sourceChangedSinceLatestBuild: Boolean?
)
