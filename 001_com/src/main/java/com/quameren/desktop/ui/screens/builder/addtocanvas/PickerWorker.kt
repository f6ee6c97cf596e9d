/*
 * Holds one worker's picker entry: identity, display text, icon and colour specs, origin, version
 * data and tags.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import com.quameren.desktop.workerplugins.packages.resolvedBuiltVersion
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin

data class PickerWorker(
    val pluginId: String,
    val displayName: String,
    val description: String,
    val category: String,
    val iconName: String?,
    val colorSpec: String?,
    val publisherName: String?,
    val origin: WorkerOrigin,
    val latestVersion: Int,
    val builtVersions: List<Int>,
    val updatedAt: Long,
    val tags: List<String>,
    val catalogVersions: Set<Int>,
) {
    /**
     * Uses latestVersion when resolvedBuiltVersion returns null for these versions; it is
     * recomputed on every read, not stored.
     */
    val resolvedVersion: Int
        get() = resolvedBuiltVersion(latestVersion, builtVersions) ?: latestVersion
}
