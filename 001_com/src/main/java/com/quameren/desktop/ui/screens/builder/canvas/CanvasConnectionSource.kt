/*
 * Describes an output port a connection can start from: the owning worker and port ids, a display
 * label, and the port's artifact kind, cardinality and formats.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class CanvasConnectionSource(
    val workerId: String,
    val portId: String,
    val label: String,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val formats: List<ArtifactFormat>,
)
