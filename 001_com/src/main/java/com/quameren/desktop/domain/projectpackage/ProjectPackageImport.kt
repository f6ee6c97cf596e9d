/*
 * Works out which import checklist items the current workflows already satisfy and merges their
 * keys into the checklist's done set. collectMissingItems checks credentials and blanked values
 * with isParamPresent and checks dashboards against the activated-dashboard set; markDone then
 * adds the returned keys.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.builder.Workflow

/**
 * A fill-in item is *done* when the destination workflow carries a non-blank value at
 * its checklist path.
 */
internal fun collectMissingItems(
    checklist: ProjectPackageImportChecklist,
    workflows: Collection<Workflow>,
    activatedDashboards: Set<String>,
): Set<String> {
    // Checklist slugs are matched against workflow ids. If two workflows share an id, the last one
    // wins.
    val bySlug = workflows.associateBy { it.id }
    return buildSet {
        checklist.credentials
            .filter { it.dashboardId == null && it.paramPath.isNotEmpty() }
            .filter { isParamPresent(bySlug, it.workflowSlug, it.worker, it.paramPath) }
            .forEach { add(ProjectPackageImportChecklist.credentialKey(it)) }
        checklist.blankedValues
            .filter { it.dashboardId == null && it.paramPath.isNotEmpty() }
            .filter { isParamPresent(bySlug, it.workflowSlug, it.worker, it.paramPath) }
            .forEach { add(ProjectPackageImportChecklist.blankedValueKey(it)) }
        // A dashboard counts when it is not yet marked "activated" but its id is in
        // activatedDashboards. Its key is "dashboard:" followed by the id.
        checklist.dashboards
            .filter { it.state != "activated" && it.id in activatedDashboards }
            .forEach { add("dashboard:${it.id}") }
    }
}

/** Returns the checklist unchanged when every key in [missing] is already in [done]. */
internal fun ProjectPackageImportChecklist.markDone(missing: Set<String>): ProjectPackageImportChecklist =
    if (missing.all { it in done }) this else copy(done = done + missing)

private fun isParamPresent(
    bySlug: Map<String, Workflow>,
    workflowSlug: String?,
    worker: String?,
    paramPath: List<String>,
): Boolean {
    val slug = workflowSlug ?: return false
    val node = bySlug[slug]?.workers?.firstOrNull { it.id == worker } ?: return false
    var cursor: Any? = node.config.parameters
    for (segment in paramPath) {
        // Each segment looks up a key in a map or a numeric index in a list. For example, the path
        // ["headers", "0", "value"] reads the value field of the first header. A non-numeric list
        // segment, an index out of range, a null entry or a plain value partway along the path
        // gives false.
        cursor = when (val current = cursor) {
            is Map<*, *> -> current[segment] ?: return false
            is List<*> -> current.getOrNull(segment.toIntOrNull() ?: return false) ?: return false
            else -> return false
        }
    }
    // A blank string, an empty collection or an empty map counts as absent. Any other non-null
    // value counts as present.
    return when (cursor) {
        is String -> cursor.isNotBlank()
        is Collection<*> -> cursor.isNotEmpty()
        is Map<*, *> -> cursor.isNotEmpty()
        else -> cursor != null
    }
}
