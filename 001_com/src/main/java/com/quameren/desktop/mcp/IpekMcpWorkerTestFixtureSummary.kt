/*
 * Serializable summary record of a fixture; the last two fields default to null, so decoding
 * accepts input that omits them.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerTestFixtureSummary(
    val name: String,
    val savedAt: Long,
    val portCount: Int,
    val fileCount: Int,
    val sizeBytes: Long,
    val sourceRevision: String? = null,
    val schemaHash: String? = null,
)
