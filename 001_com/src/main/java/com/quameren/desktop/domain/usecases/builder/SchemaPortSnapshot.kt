/*
 * Holds a schema's input and output port lists together as one kotlinx-serializable value.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import kotlinx.serialization.Serializable

/**
 * Being private, it can be built and serialized only from code in this file.
 */
@Serializable
private data class SchemaPortSnapshot(
    val inputPorts: List<WorkerInputPort>,
    val outputPorts: List<WorkerOutputPort>,
)
