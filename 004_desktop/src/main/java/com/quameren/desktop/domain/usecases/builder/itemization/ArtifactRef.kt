package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.workerplugin.sdk.domain.ResolvedArtifact

/**
 * One item of an itemized run, built by [ArtifactItemizer.buildItems]: its position, its stable id
 * digested from the source key, its kebab-case and indexed names, and the artifact itself.
 */
data class ArtifactRef(
    val workIndex: Int,
    val artifactId: String,
    val sourceKey: String,
    val kebabName: String,
    val indexedName: String,
    val locationKey: String,
    val artifact: ResolvedArtifact,
) {
    /** The item's position in the run, as the per-item executor and its tracker name it. */
    val index: Int get() = workIndex

    /** The item's stable id. */
    val id: String get() = artifactId

    /** The name shown for the item. */
    val label: String get() = kebabName

    /** The item's own folder name under the worker's `items/` folder. */
    val relativePath: String get() = indexedName
}
