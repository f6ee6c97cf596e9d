package com.quameren.desktop.workerplugins.schema

import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import kotlinx.serialization.Serializable

/**
 * Only metadata is required; any list missing from the serialized input decodes as an empty list.
 */
@Serializable
data class PortableWorkerSchema(
    val metadata: PortableMetadata,
    val outputFields: List<PortableOutputField> = emptyList(),
    val paramFields: List<PortableParamField> = emptyList(),
    val inputPorts: List<WorkerInputPort> = emptyList(),
    val outputPorts: List<WorkerOutputPort> = emptyList(),
)
