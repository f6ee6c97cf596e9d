/*
 * Holds one worker's identifiers and its declared input and output ports as a single serializable
 * value.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import kotlinx.serialization.Serializable

/**
 * If workerVersion, schemaHash or a port list is missing from the serialized data, decoding uses
 * null or an empty list instead.
 */
@Serializable
data class WorkerPortSchemaSnapshot(
    val workerId: String,
    val workerTypeId: String,
    val workerPluginId: String,
    val workerVersion: Int? = null,
    val schemaHash: String? = null,
    val inputPorts: List<WorkerInputPort> = emptyList(),
    val outputPorts: List<WorkerOutputPort> = emptyList(),
)
