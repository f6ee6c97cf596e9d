package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind

/**
 * One input port of a worker as [InputPortPlanner] ranks it: whether it is connected and required,
 * its shape, whether it is the preselected itemization target, and a one-line description.
 */
data class InputPortItem(
    val inputPortId: String,
    val label: String,
    val kind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val required: Boolean,
    val connected: Boolean,
    val itemized: Boolean,
    val what: String,
)
