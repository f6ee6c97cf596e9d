/*
 * Bundles everything the control-flow compilation produces for a workflow: route and join plans,
 * the per-node gates and dependencies, exclusive groups keyed by target port, a node order,
 * validation issues and a digest.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

/** Resultado compilado do fluxo de controle de um workflow. */
data class CompiledControlFlowPlan(
    val routePlans: Map<String, CompiledRoutePlan>,
    val joinPlans: Map<String, CompiledJoinPlan>,
    val gateStackByNode: Map<WorkflowNodeRef, List<RouteGate>>,
    val dataDependenciesByNode: Map<WorkflowNodeRef, List<DataDependency>>,
    val controlDependenciesByNode: Map<WorkflowNodeRef, List<ControlDependency>>,
    val exclusiveGroupsByTargetPort: Map<TargetPortRef, CompiledExclusiveGroup>,
    val topologicalOrder: List<WorkflowNodeRef>,
    val issues: List<ControlFlowValidationIssue>,
    val digest: String,
) {
    /**
     * Warnings and other non-error issues do not make the plan invalid; one ERROR issue does.
     */
    val isValid: Boolean get() = issues.none { it.severity == Severity.ERROR }
}
