/*
 * Serializable parameter values with redacted key names; both default to empty.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.workerplugin.sdk.domain.ParameterMapSerializer
import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestParameterSnapshot(
    @Serializable(with = ParameterMapSerializer::class)
    val values: Map<String, Any?> = emptyMap(),
    val redactedKeys: List<String> = emptyList(),
)
