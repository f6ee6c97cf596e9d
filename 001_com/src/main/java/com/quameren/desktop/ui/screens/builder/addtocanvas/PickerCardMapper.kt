package com.quameren.desktop.ui.screens.builder.addtocanvas

import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin

/**
 * Maps an indexed registry package to the card shown in the worker picker.
 * Only built versions are offered, newest first.
 */
internal fun toPickerCard(
    indexedPackage: IndexedWorkerPluginPackage,
    origin: WorkerOrigin,
    installedVersions: Set<Int>
): PickerWorker {
    val m = indexedPackage.manifest
    // latestVersion below is copied from the manifest unfiltered, so it may not be in this list,
    // which can be empty.
    val builtVersions = m.versions
        .filter { it.status == WorkerPluginVersionStatus.BUILT }
        .map { it.versionNumber }
        .sortedDescending()
    return PickerWorker(
        pluginId = m.workerPluginId,
        displayName = m.displayName,
        description = m.description,
        category = WorkerListHelper.normalizeCategory(m.category),
        iconName = m.icon,
        colorSpec = m.color,
        publisherName = m.publisher?.name,
        origin = origin,
        latestVersion = m.latestVersion,
        builtVersions = builtVersions,
        updatedAt = m.updatedAt,
        tags = m.tags,
        catalogVersions = installedVersions
    )
}

/**
 * Parses a hex color string, with an optional `0x`, `0X` or `#` prefix, into a `Long`.
 * Returns null for null, blank or non-hex input.
 */
internal fun parseHexColor(s: String?): Long? {
    if (s == null) return null
    val body = s.trim()
        .removePrefix("0x").removePrefix("0X")
        .removePrefix("#")
    if (body.isEmpty()) return null
    // Null when the value exceeds the Long range; a leading sign is accepted, e.g. "-FF" gives
    // -255 and "FF0000" gives 16711680.
    return body.toLongOrNull(16)
}
