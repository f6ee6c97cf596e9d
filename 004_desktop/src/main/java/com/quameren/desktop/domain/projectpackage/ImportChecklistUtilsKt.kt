package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.builder.Workflow

/**
 * The keys of checklist items that the given workflows and dashboards satisfy:
 * credentials and blanked values whose workflow parameter now holds a value, and
 * non-activated dashboards whose id is in [dashboardIds].
 * Only items actually listed in the checklist count.
 */
fun collectPendingItemKeys(
    checklist: ProjectPackageImportChecklist,
    workflows: Collection<Workflow>,
    dashboardIds: Set<String>,
): Set<String> {
    // Keyed by id; with duplicate ids the later workflow wins.
    val workflowsBySlug = workflows.associateBy(Workflow::id)
    val keys = mutableSetOf<String>()

    for (credential in checklist.credentials) {
        // Dashboard-bound items and empty paths are skipped; an empty path would test the whole
        // parameter root.
        if (credential.dashboardId != null || credential.paramPath.isEmpty()) continue
        if (isParamFilled(workflowsBySlug, credential.workflowSlug, credential.worker, credential.paramPath)) {
            keys += ProjectPackageImportChecklist.credentialKey(credential)
        }
    }

    for (value in checklist.blankedValues) {
        if (value.dashboardId != null || value.paramPath.isEmpty()) continue
        if (isParamFilled(workflowsBySlug, value.workflowSlug, value.worker, value.paramPath)) {
            keys += ProjectPackageImportChecklist.blankedValueKey(value)
        }
    }

    // Dashboards not yet activated count once their id is present.
    for (dashboard in checklist.dashboards) {
        // An already activated dashboard never yields a key, even when its id is present.
        if (dashboard.state != "activated" && dashboard.id in dashboardIds) {
            keys += "dashboard:${dashboard.id}"
        }
    }

    return keys
}

/** Marks [keys] done on top of the existing done set; returns the same instance when nothing changes. */
fun withDoneItems(checklist: ProjectPackageImportChecklist, keys: Set<String>): ProjectPackageImportChecklist {
    // Empty keys, or keys already done, return the original instance.
    if (keys.all(checklist.done::contains)) return checklist
    return checklist.copy(done = checklist.done + keys)
}

private fun isParamFilled(
    workflowsBySlug: Map<String, Workflow>,
    workflowSlug: String?,
    workerId: String?,
    paramPath: List<String>,
): Boolean {
    val slug = workflowSlug ?: return false
    // The first worker whose id matches; a null workerId matches only a worker with a null id.
    val worker = workflowsBySlug[slug]?.workers?.firstOrNull { it.id == workerId } ?: return false
    // Walk the parameter tree: map keys by name, list entries by numeric index.
    var current: Any? = worker.config.parameters
    for (segment in paramPath) {
        val next = when (val node = current) {
            is Map<*, *> -> node[segment]
            is List<*> -> segment.toIntOrNull()?.let { node.getOrNull(it) }
            else -> null
        }
        // A missing or null node at any step counts as unfilled.
        current = next ?: return false
    }
    // Blank strings and empty lists or maps are unfilled; any other non-null value, including 0 or
    // false, is filled.
    return when (val found = current) {
        is String -> found.isNotBlank()
        is Collection<*> -> found.isNotEmpty()
        is Map<*, *> -> found.isNotEmpty()
        else -> found != null
    }
}
