/*
 * A serializable record of a plugin's workflow migration to one target version, with counts,
 * dry-run and applied flags, and migrated and skipped entries.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * When decoding, only pluginId and toVersion must be present; every other property falls back to
 * its default.
 */
@Serializable
data class IpekMcpWorkflowMigration(
    val pluginId: String,
    val toVersion: Int,
    val fromVersions: List<Int> = emptyList(),
    val workflowCount: Int = 0,
    val workerCount: Int = 0,
    val dryRun: Boolean = false,
    val applied: Boolean = false,
    val workflows: List<IpekMcpWorkflowMigrationEntry> = emptyList(),
    val skipped: List<IpekMcpWorkflowMigrationSkip> = emptyList(),
)
