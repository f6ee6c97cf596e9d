/*
 * Immutable display state for one artifact node on the builder canvas. It combines the node's
 * kind, position and labels with optional references from the worker plugin SDK types, plus pin,
 * layout, binding and result flags.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/**
 * Every field except id, title, kind, artifactKind, position and pathLabel defaults to null or
 * false, so a caller passes only the fields that apply to a given node.
 */
data class CanvasArtifactNodeUiModel(
    val id: String,
    val title: String,
    val kind: CanvasNodeKind,
    val artifactKind: ArtifactKind,
    val position: CanvasNodePosition,
    val canvasItemId: String? = null,
    val pathLabel: String,
    val openPath: String? = null,
    val format: ArtifactFormat? = null,
    val countLabel: String? = null,
    val portLabel: String? = null,
    val provenanceLabel: String? = null,
    val pinnedArtifactId: String? = null,
    val pinnedArtifactRef: PinnedArtifactRef? = null,
    val pinRequest: CanvasOutputArtifactPinRequest? = null,
    val outputLayoutRef: CanvasOutputArtifactLayoutRef? = null,
    val runLayoutRef: CanvasRunLayoutRef? = null,
    val boundToWorkerId: String? = null,
    val boundToInputPortId: String? = null,
    val isBroken: Boolean = false,
    val isPrimaryResult: Boolean = false,
    val isExplicitPrimaryResult: Boolean = false,
)
