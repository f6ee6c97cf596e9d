/*
 * Describes one end of a drawn connection for display: the worker and port labels plus the
 * artifact kind, cardinality and formats.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class CanvasConnectionEndpointUiModel(
    val workerLabel: String,
    val portLabel: String,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val formats: List<ArtifactFormat>,
)
