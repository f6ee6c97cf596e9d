/*
 * Serializable record with a required availability flag and kind, plus optional hash, relative
 * path, size and source revision.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only available and kind lack defaults, so decoded input must contain them; omitted optional
 * fields become null.
 */
@Serializable
data class IpekMcpWorkerTestDatastore(
    val available: Boolean,
    val kind: String,
    val sha256: String? = null,
    val runRelativePath: String? = null,
    val sizeBytes: Long? = null,
    val sourceDataRevision: Long? = null,
)
