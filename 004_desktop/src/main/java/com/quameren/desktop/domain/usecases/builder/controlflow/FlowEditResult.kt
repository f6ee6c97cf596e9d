package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.Workflow

/**
 * A flow-control edit's outcome: the edited workflow and the analysis of its flow-control graph.
 */
data class FlowEditResult(
    val workflow: Workflow,
    val graph: ControlFlowGraph,
)
