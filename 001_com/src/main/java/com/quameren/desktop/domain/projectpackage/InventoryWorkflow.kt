package com.quameren.desktop.domain.projectpackage

/**
 * One workflow listed in a project inventory's workflow table, with its
 * project files, external files and pinned files.
 *
 * @property workers the workers the workflow references, by plugin id, each
 *   paired with a count.
 */
data class InventoryWorkflow(
    val id: String,
    val name: String,
    val slug: String,
    val workerCount: Int,
    val hasAutomation: Boolean,
    val pinnedCount: Int,
    val inProjectFiles: List<InventoryFile>,
    val externalFiles: List<InventoryFile>,
    val pinnedFiles: List<InventoryFile>,
    val requiredCredentials: Int,
    val credentialLooking: List<String>,
    val errors: List<String>,
    val warnings: List<String>,
    val workers: List<Pair<String, Int>>,
)
