package com.quameren.desktop.mcp

/**
 * Keys are accepted legacy operation names; values are the current names they map to.
 */
internal val LegacyPatchOperationAliases = mapOf(
    "update_metadata" to "update_workflow_metadata",
    "add_worker_to_workflow" to "add_worker",
    "set_run_start" to "set_workflow_run_start",
)
