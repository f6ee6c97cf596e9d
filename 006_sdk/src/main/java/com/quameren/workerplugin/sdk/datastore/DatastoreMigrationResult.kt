/*
 * Reports one owner's migration run, separating versions newly applied from those already applied.
 */
package com.quameren.workerplugin.sdk.datastore

data class DatastoreMigrationResult(
    val owner: String,
    val appliedVersions: List<Int>,
    val alreadyAppliedVersions: List<Int>,
    val currentVersion: Int,
    val schemaRevision: Long,
    val ownedTables: List<String>,
    val recoverySnapshotPath: String? = null
) {
    /**
     * True only when this run applied at least one version.
     */
    val changed: Boolean get() = appliedVersions.isNotEmpty()
}
