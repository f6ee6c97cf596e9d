package com.quameren.desktop.workerplugins.schema

import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort

/**
 * Complete schema for a worker plugin with metadata and fields.
 */
data class WorkerPluginSchema(
    val metadata: WorkerPluginMetadata,
    val outputFields: List<OutputField>,
    val paramFields: List<ParamField>,
    val uiOperations: List<UIOperationMetadata> = emptyList(),
    /** Fixed or computed input ports; empty by default */
    val inputPorts: List<WorkerInputPort> = emptyList(),
    /** Fixed or computed output ports; empty by default */
    val outputPorts: List<WorkerOutputPort> = emptyList()
) {
    /**
     * Returns the input ports for this plugin.
     */
    fun effectiveInputPorts(): List<WorkerInputPort> = inputPorts
    
    /**
     * Returns the output ports for this plugin.
     */
    fun effectiveOutputPorts(): List<WorkerOutputPort> = outputPorts
}
