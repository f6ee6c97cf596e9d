/*
 * Holds the serializable result of a marketplace install, recording what was installed, whether it
 * replaced or already matched an existing copy, and any follow-up needs or warnings.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only kind and id lack defaults, so decoding input without the other fields still succeeds and
 * fills them with empty, false or null.
 */
@Serializable
data class IpekMcpMarketplaceInstallReport(
    val kind: String,
    val id: String,
    val displayName: String = "",
    val versionNumber: Int? = null,
    val wasUpdate: Boolean = false,
    val alreadyInstalled: Boolean = false,
    val workflowId: String? = null,
    val addedWorkerIds: List<String> = emptyList(),
    val dependencies: List<String> = emptyList(),
    val requiredCredentials: List<String> = emptyList(),
    val sampleImportDir: String? = null,
    val warnings: List<String> = emptyList(),
)
