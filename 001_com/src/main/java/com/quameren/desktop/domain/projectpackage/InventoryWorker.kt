package com.quameren.desktop.domain.projectpackage

/**
 * One worker listed in a project inventory's worker table: the [versions]
 * pinned by the project, whether the installed tool bundles it ([bundled]),
 * and the total [packageBytes] of its packages.
 *
 * [usedByWorkflowIds] is the fallback for error attribution when
 * [usersByVersion] is empty: this row's generic [error] is then reported for
 * any of those users.
 */
data class InventoryWorker(
    val pluginId: String,
    val displayName: String,
    val versions: Set<Int>,
    val bundled: Boolean,
    val packageBytes: Long,
    val usedByWorkflowIds: Set<String>,
    val error: String?,
    val warning: String?,
    /**
     * Same pinned versions mapped to the ids that reference them, for
     * per-user error attribution.
     */
    @JvmField
    val usersByVersion: Map<Int, Set<String>>,
    /** The error, if any, per pinned version. */
    @JvmField
    val errorsByVersion: Map<Int, String>,
) {
    /**
     * The distinct errors of the versions the given [users] reference, in
     * version order. Empty when none of those versions fails.
     */
    fun errorsForUsers(users: Set<String>): List<String> {
        if (usersByVersion.isEmpty()) {
            // No per-version mapping, so the whole row's error counts if any listed workflow is
            // among users.
            return listOfNotNull(error.takeIf { usedByWorkflowIds.any(users::contains) })
        }
        // Versions referenced by at least one of the given users.
        val relevantVersions = usersByVersion.filterValues { it.any(users::contains) }.keys
        // Sorting gives version order; versions without an error drop out, and a message shared by
        // several versions appears once, e.g. versions 1 and 2 both failing with "x" yield ["x"].
        return relevantVersions.sorted().mapNotNull(errorsByVersion::get).distinct()
    }
}
