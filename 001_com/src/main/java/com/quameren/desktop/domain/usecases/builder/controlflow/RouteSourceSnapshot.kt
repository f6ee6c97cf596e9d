/*
 * Snapshot of one route source, whose toRecord projects it into a NormalizedRouteSourceView that
 * keeps identity, fingerprint, facts and fields but leaves out artifactCount and contractRef.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ArtifactFactKind

/**
 * Data-class equality still compares all six properties, so two snapshots can differ while their
 * records match.
 */
data class RouteSourceSnapshot(
    val sourceIdentity: String,
    val sourceFingerprint: String,
    val artifactCount: Int,
    val facts: Map<ArtifactFactKind, OptionalValue>,
    val contractRef: ContractRef?,
    val fields: Map<String, OptionalValue>
) {
    fun toRecord(): NormalizedRouteSourceView {
        return NormalizedRouteSourceView(sourceIdentity, sourceFingerprint, facts, fields)
    }
}
