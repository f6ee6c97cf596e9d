package com.quameren.desktop.mcp

/*
 * The shared, storage-agnostic vocabulary for human-facing permission wording.
 */

/** Where a person goes to change the permission switches. */
const val AGENT_PERMISSIONS_SETTINGS_PATH: String = "Settings › AI connection › What your AI may do"

/** The stable machine identifier for this permission as sent over MCP. */
fun IpekMcpPermission.mcpId(): String = name.lowercase()

/**
 * The human capability name. When the capability belongs to a group the
 * group's own label is returned — the same string the switch shows. Otherwise
 * the capability is named directly.
 */
fun IpekMcpPermission.settingsLabel(): String =
    group?.label ?: when (this) {
        // The when is an expression over the enum, so it must cover every constant, and a new
        // permission without a branch fails to compile. These names are reached only when the
        // permission has no group.
        IpekMcpPermission.WORKFLOW_AUTHORING -> "Edit workflow structure"
        IpekMcpPermission.DESTRUCTIVE_WORKFLOW_EDITS -> "Apply destructive workflow edits"
        IpekMcpPermission.WORKFLOW_DELETION -> "Delete workflows"
        IpekMcpPermission.WORKER_SOURCE_AUTHORING -> "Edit worker source files"
        IpekMcpPermission.WORKER_BUILD -> "Build worker sources"
        IpekMcpPermission.WORKER_INSTALL -> "Install worker versions"
        IpekMcpPermission.MARKETPLACE_INSTALL -> "Download and add Marketplace items"
        IpekMcpPermission.WORKER_UNINSTALL -> "Remove installed workers"
        IpekMcpPermission.RUN_WORKFLOWS -> "Run and stop workflows"
        IpekMcpPermission.PIN_OUTPUT_ARTIFACTS -> "Pin output artifacts"
        IpekMcpPermission.FILE_BINDING -> "Bind project files into workflows"
        IpekMcpPermission.PROJECT_FILE_IO -> "Read and write project files"
        // This is the same wording as the PROJECT_DATA group label.
        IpekMcpPermission.PROJECT_DATASTORE_WRITE -> "Change Project DB"
        IpekMcpPermission.ARTIFACT_DOWNLOAD -> "Download run artifacts (base64)"
        IpekMcpPermission.UNATTENDED_AUTOMATION -> "Manage unattended Automation"
        IpekMcpPermission.OPEN_CLOSE_PROJECTS -> "Open and close saved projects"
        IpekMcpPermission.DASHBOARD_AUTHORING -> "Create and edit dashboards"
        IpekMcpPermission.DASHBOARD_BUILD -> "Build and activate dashboards"
        IpekMcpPermission.DASHBOARD_PUBLISHING -> "Publish hosted dashboards"
        IpekMcpPermission.DASHBOARD_DELETION -> "Delete dashboards"
        IpekMcpPermission.PLAN_AUTHORING -> "Plan workflows"
    }

/** Quoted, comma-separated English list: "A", "B", and "C". */
fun List<String>.toQuotedHumanList(): String = map { "\"$it\"" }.toHumanList()

/**
 * Examples: [] gives "", ["a"] gives "a", ["a", "b"] gives "a and b", and ["a", "b", "c"] gives
 * "a, b, and c".
 */
private fun List<String>.toHumanList(): String = when (size) {
    0 -> ""
    1 -> first()
    // A pair takes no comma; the serial comma before "and" appears only from three items up.
    2 -> "${this[0]} and ${this[1]}"
    else -> "${dropLast(1).joinToString(", ")}, and ${last()}"
}
