/*
 * Describes an input port a connection can end at, with the same port data as a source plus counts
 * of the sources already feeding it.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class CanvasConnectionTarget(
    val workerId: String,
    val portId: String,
    val label: String,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val formats: List<ArtifactFormat>,
    val existingConnectionSourceCount: Int,
    val existingBindingSourceCount: Int,
) {
    /**
     * Computed on each read as connection sources plus binding sources, so 1 connection and 2
     * bindings give 3.
     */
    val totalSourceCount: Int
        get() = existingConnectionSourceCount + existingBindingSourceCount
}
