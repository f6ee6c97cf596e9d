/*
 * Describes one worker output port offered as a connection choice. toPortChoice turns it into a
 * CanvasConnectionSource that carries the same ids, label, kind, cardinality and formats.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class CanvasOutputPortOption(
    val workerId: String,
    val workerLabel: String,
    val portId: String,
    val portLabel: String,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val formats: List<ArtifactFormat>,
    val label: String = "$workerLabel.$portLabel",
) {
    /**
     * The label defaults to "workerLabel.portLabel", for example "Resize.output", unless the
     * caller supplies one. It is copied as is, and workerLabel and portLabel themselves are
     * dropped.
     */
    fun toPortChoice(): CanvasConnectionSource =
        CanvasConnectionSource(
            workerId = workerId,
            portId = portId,
            label = label,
            kind = kind,
            cardinality = cardinality,
            formats = formats,
        )
}
