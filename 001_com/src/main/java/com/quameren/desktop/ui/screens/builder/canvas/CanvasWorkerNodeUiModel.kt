package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot

/**
 * As a data class, equality compares every field, lists included, so any change to ports,
 * parameters, versions or warnings produces a model unequal to the previous one.
 */
data class CanvasWorkerNodeUiModel(
    val id: String,
    val title: String,
    val typeLabel: String,
    val position: CanvasNodePosition,
    val accentColor: Color,
    val icon: ImageVector,
    val inputPorts: List<CanvasPortUiModel>,
    val outputPorts: List<CanvasPortUiModel>,
    // The visual status of the worker node on the canvas
    val status: WorkerNodeStatus,
    // Version label shown on the node.
    val versionLabel: String?,
    // Version number shown in the version chip.
    val versionNumber: Int?,
    // Version numbers available for this worker type.
    val availableVersions: List<Int>,
    // The highest version number for this worker type.
    val latestVersion: Int?,
    // The parameters to be set in this worker
    val parameters: List<CanvasWorkerParameterUiModel>,
    val activity: WorkerActivitySnapshot,
    val debugArtifactCount: Int,
    val debugArtifactsPath: String?,
    val isRunStart: Boolean,
    val runLayoutRef: CanvasRunLayoutRef?,
    val compatibilityWarnings: List<String>,
    val itemization: CanvasWorkerItemizationUiModel?,
)
