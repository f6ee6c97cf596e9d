/*
 * Immutable display state for one canvas port, pairing its artifact kind, cardinality and formats
 * with connection counts and an optional issue.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

/**
 * Defaults give a required port accepting ArtifactFormat.any(), with no connections, sources or
 * issue.
 */
data class CanvasPortUiModel(
    val id: String,
    val label: String,
    val description: String = "",
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val formats: List<ArtifactFormat> = listOf(ArtifactFormat.any()),
    val required: Boolean = true,
    val connectionCount: Int = 0,
    val connectionSourceCount: Int = 0,
    val bindingSourceCount: Int = 0,
    val sourceDetails: List<String> = emptyList(),
    val issue: CanvasPortIssueUiModel? = null,
)
