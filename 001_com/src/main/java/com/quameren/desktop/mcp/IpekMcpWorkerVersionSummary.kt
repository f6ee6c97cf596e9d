/*
 * Describes one worker version as a serializable record: the number, label, status and generation
 * time are required, and all other fields default to null, empty or false.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * When decoding, keys missing for defaulted properties take their declared defaults.
 */
@Serializable
data class IpekMcpWorkerVersionSummary(
    val versionNumber: Int,
    val versionLabel: String,
    val status: String,
    val generatedAt: Long,
    val builtAt: Long? = null,
    val sdkVersion: String? = null,
    val changelog: String = "",
    val schemaHash: String? = null,
    val buildLogPath: String? = null,
    val jarPath: String? = null,
    val loaded: Boolean = false,
    val pristineCatalogVersion: Boolean = false,
)
