/*
 * Holds the setup description of a project template as a kotlinx-serializable value; only
 * howToCreate is required.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpProjectTemplateSetup(
    val howToCreate: String,
    val workflows: List<String> = emptyList(),
    val dashboards: List<String> = emptyList(),
    val inputFileCount: Int = 0,
    val includesData: Boolean = false,
    val dataTables: List<String> = emptyList(),
    val valuesToFill: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
)
