package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Resolved inputs for one input port.
 * **/
@Serializable
data class ResolvedInputPort(
    /** Runtime port identifier for this resolved input. **/
    val portId: String,
    /** Ordered resolved artifact payloads for this input port. **/
    val artifacts: List<ResolvedArtifact> = emptyList(),
)
