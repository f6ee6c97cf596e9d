/*
 * Holds inspection facts for one input port of one worker: its contract settings, counts of
 * sources attached by connection or binding, and each source's details.
 */
package com.quameren.desktop.domain.usecases.builder

public data class WorkflowInputPortInspection(
    val workerId: String,
    val workerName: String,
    val portId: String,
    val portLabel: String,
    val required: Boolean,
    val cardinality: String,
    val resolutionPolicy: String,
    val attachedSourceCount: Int,
    val connectionSourceCount: Int,
    val bindingSourceCount: Int,
    val hasConnectionAndBinding: Boolean,
    val sources: List<WorkflowInputSourceInspection>,
)
