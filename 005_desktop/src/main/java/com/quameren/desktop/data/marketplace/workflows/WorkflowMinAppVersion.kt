package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.version.AppVersion

/**
 * The highest minimum app version implied by the workflow's features, or null if none.
 * Versions are compared as parsed [AppVersion]s rather than as strings.
 */
fun resolveRequiredAppVersion(workflow: PortableWorkflow): String? {
    val requirements = buildList {
        if (workflow.workers.any { it.config.itemization.isPerItem }) add("2026.8.25")
        val usesControls = workflow.controls.isNotEmpty() ||
            workflow.controlConnections.isNotEmpty() ||
            workflow.exclusiveInputGroups.isNotEmpty() ||
            workflow.canvasItems.any { it.kind == PortableCanvasItemKind.CONTROL }
        if (usesControls) add("2026.8.30")
    }
    // Yields null when no feature added a requirement; the !! relies on every listed literal being
    // a parseable version.
    return requirements.maxByOrNull { AppVersion.parse(it)!! }
}

/**
 * When the workflow's features require an app version, `workflow.minAppVersion` must declare at
 * least that much. Returns a user-facing error message, or null when the declaration is sufficient.
 */
fun validateMinAppVersion(workflow: PortableWorkflow): String? {
    val required = resolveRequiredAppVersion(workflow) ?: return null
    val requiredParsed = requireNotNull(AppVersion.parse(required))
    val declared = workflow.minAppVersion
        ?: return "workflow.minAppVersion must be at least $required for this workflow's features."
    // An unparseable declaration gets its own message instead of being treated as too low.
    val declaredParsed = AppVersion.parse(declared)
        ?: return "workflow.minAppVersion is not a valid app version: '$declared'."
    // Equal versions pass; only a declaration older than the required version is rejected.
    return if (declaredParsed.compareTo(requiredParsed) < 0) {
        "workflow.minAppVersion must be at least $required for this workflow's features."
    } else {
        null
    }
}
