package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind

/**
 * One source a Route can decide on, as offered to the designer: where it comes from, what it
 * delivers, and whether it can be chosen (with the reason either way).
 */
data class LabeledSource(
    val ref: RouteDecisionSource,
    val category: String,
    val label: String,
    val provenance: String,
    val artifactKind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val available: Boolean,
    val reason: String,
)
