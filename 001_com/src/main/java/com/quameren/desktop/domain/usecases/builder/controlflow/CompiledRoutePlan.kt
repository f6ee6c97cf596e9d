/*
 * Immutable plan for one route: its matching join id, ordered path ids, and member and
 * terminal-member sets per path.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

data class CompiledRoutePlan(
    val routeId: String,
    val matchingJoinId: String,
    val orderedPathIds: List<String>,
    val membersByPathId: Map<String, Set<WorkflowNodeRef>>,
    val terminalMembersByPathId: Map<String, Set<WorkflowNodeRef>>,
    val nestingDepth: Int,
)
