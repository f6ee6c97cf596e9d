/*
 * Describes one worker input port offered as a canvas connection target and converts it into the
 * CanvasConnectionTarget model.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class CanvasInputPortOption(
    val workerId: String,
    val workerLabel: String,
    val portId: String,
    val portLabel: String,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val formats: List<ArtifactFormat>,
    val existingConnectionSourceCount: Int,
    val existingBindingSourceCount: Int,
    val label: String = "$workerLabel.$portLabel",
) {
    /**
     * Copies every field except workerLabel and portLabel, which reach the target only through
     * label; label defaults to "workerLabel.portLabel", so worker label Resize and port label
     * image give Resize.image.
     */
    fun toModel(): CanvasConnectionTarget =
        CanvasConnectionTarget(
            workerId = workerId,
            portId = portId,
            label = label,
            kind = kind,
            cardinality = cardinality,
            formats = formats,
            existingConnectionSourceCount = existingConnectionSourceCount,
            existingBindingSourceCount = existingBindingSourceCount,
        )
}
