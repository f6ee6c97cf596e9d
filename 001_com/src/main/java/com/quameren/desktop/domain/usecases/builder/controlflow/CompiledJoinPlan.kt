/*
 * Value record tying a route id to the node refs a join observes and targets downstream.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

data class CompiledJoinPlan(
    private val joinId: String,
    val routeId: String,
    private val observedMembers: Set<WorkflowNodeRef>,
    val downstreamTargets: Set<WorkflowNodeRef>,
)
