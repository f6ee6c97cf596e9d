/*
 * Serializable container pairing a schema version, default 1, with per-worker fan-out policies.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import kotlinx.serialization.Serializable

@Serializable
data class UnattendedFanOutPolicy(
    val schemaVersion: Int = 1,
    val workers: List<UnattendedFanOutWorkerPolicy>,
)
