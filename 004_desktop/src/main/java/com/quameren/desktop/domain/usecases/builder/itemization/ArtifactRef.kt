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
)
