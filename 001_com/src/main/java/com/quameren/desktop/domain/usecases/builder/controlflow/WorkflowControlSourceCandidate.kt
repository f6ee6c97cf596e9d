/*
 * Plain immutable data that pairs a route decision source with its category, label, provenance,
 * artifact kind and cardinality.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class WorkflowControlSourceCandidate(
    val source: RouteDecisionSource,
    val category: String,
    val label: String,
    val provenance: String,
    val artifactKind: ArtifactKind,
    val cardinality: ArtifactCardinality,
    val eligible: Boolean,
    val reason: String,
)
