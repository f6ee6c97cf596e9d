/*
 * Snapshot of a route source: identity, fingerprint, and optional values keyed by fact kind and by
 * contract field string.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ArtifactFactKind

data class NormalizedRouteSourceView(
    @JvmField val sourceIdentity: String,
    @JvmField val sourceFingerprint: String,
    val facts: Map<ArtifactFactKind, OptionalValue>,
    val contractFields: Map<String, OptionalValue>,
)
