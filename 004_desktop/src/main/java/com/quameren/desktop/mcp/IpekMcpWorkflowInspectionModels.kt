/*
 * Turns a workflow design inspection into the flat summary records sent over MCP. toMcpInspection
 * builds the top-level record. It hands the execution plan to toMcpRunPlan and the input ports to
 * the private toMcp helpers, and it derives the control, route scope and exclusive input group
 * summaries from a ControlFlowValidator result. toMcpRunPlan orders the workers with
 * WorkflowPlanner and runs its own validation to count workers per route path. Path, reason and
 * detail strings go through the displayLabel callback, which by default returns its input
 * unchanged. Nothing is cached between calls, so each conversion recomputes everything from the
 * workflow it is given.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.ItemizationEligibility
import com.quameren.desktop.domain.usecases.builder.WorkflowDesignInspection
import com.quameren.desktop.domain.usecases.builder.WorkflowExecutionPlan
import com.quameren.desktop.domain.usecases.builder.WorkflowInputPortInspection
import com.quameren.desktop.domain.usecases.builder.WorkflowInputSourceInspection
import com.quameren.desktop.domain.usecases.builder.WorkflowPlanner
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.ExclusiveGroupPlanner
import com.quameren.desktop.domain.usecases.builder.controlflow.IssueSeverity

import kotlinx.serialization.json.JsonElement

/** Converts core workflow inspection data to MCP wire DTOs. */
internal fun WorkflowDesignInspection.toMcpInspection(
    workflow: Workflow,
    inputJson: JsonElement,
    workerTypes: WorkerTypeRegistry,
    displayLabel: (String) -> String = { it },
    runSummary: IpekMcpRunSummary? = null,
): IpekMcpWorkflowInspection {
    // Validation runs once here, and its issues and route plans are shared by the controls and
    // routeScopes sections below.
    val controlFlow = ControlFlowValidator(workerTypes).validate(workflow)

    // The workflow field carries the caller's inputJson as given, not a re-encoding of workflow. A
    // worker whose type is absent from the registry, or has no schema, adds no itemization ports.
    // The last port argument is true only when the instance iterates that exact port in per-item
    // mode. Route scopes are sorted by routeId so the output order is stable, and their per-path
    // maps hold member counts rather than members. Candidate groups come from one planGroups call
    // per Route control.
    return IpekMcpWorkflowInspection(
        workflow = inputJson,
        runPlan = executionPlan.toMcpRunPlan(workflow, workerTypes, displayLabel),
        inputPorts = inputPorts.map { it.toMcp(displayLabel) },
        latestRun = runSummary,
        eligibleItemizationPorts = workflow.workers.flatMap { instance ->
            workerTypes.find(instance.workerTypeId)?.schema
                ?.let { schema -> ItemizationEligibility.evaluate(instance, workflow, schema) }
                .orEmpty()
                .map { port ->
                    IpekMcpEligibleItemizationPort(
                        instance.id,
                        instance.effectiveDisplayName,
                        port.portId,
                        port.portLabel,
                        port.kind.name,
                        port.cardinality.name,
                        port.isRequired,
                        port.isBound,
                        port.recommended,
                        port.reason,
                        instance.config.itemization.iteratedInputPortId == port.portId &&
                            instance.config.itemization.isPerItem,
                    )
                }
        },
        controls = workflow.controls.map { control ->
            val issues = controlFlow.issues.filter {
                // An issue counts toward a control when it was raised on that control or derived
                // from it.
                it.controlId == control.id || it.derivedFromControlId == control.id
            }
            // Only ERROR-severity issues make a control invalid, so a control with only warnings,
            // or with no issues, is reported as valid.
            val valid = issues.none { it.severity == IssueSeverity.ERROR }
            // A route with exactly two paths gets the subtype "condition", and one with three gets
            // "route". The decision source sets both fields: a worker output is "current_run", a
            // pinned artifact is "retained_run" and a project path is "project".
            when (control) {
                is WorkflowControl.Route -> IpekMcpWorkflowControlSummary(
                    control.id,
                    "route",
                    control.name,
                    if (control.paths.size == 2) "condition" else "route",
                    matchingJoinId = control.matchingJoinId,
                    pathCount = control.paths.size,
                    sourceCategory = when (control.decisionSource) {
                        is RouteDecisionSource.WorkerOutput -> "worker_output"
                        is RouteDecisionSource.PinnedArtifact -> "pinned_artifact"
                        is RouteDecisionSource.ProjectPath -> "project_path"
                    },
                    sourceProvenance = when (control.decisionSource) {
                        is RouteDecisionSource.WorkerOutput -> "current_run"
                        is RouteDecisionSource.PinnedArtifact -> "retained_run"
                        is RouteDecisionSource.ProjectPath -> "project"
                    },
                    valid = valid,
                )
                is WorkflowControl.Join -> IpekMcpWorkflowControlSummary(
                    control.id,
                    "join",
                    control.name,
                    routeId = control.routeId,
                    valid = valid,
                )
            }
        },
        routeScopes = controlFlow.routePlans.values
            .sortedBy { it.routeId }
            .map { scope ->
                IpekMcpRouteScopeSummary(
                    scope.routeId,
                    scope.matchingJoinId,
                    scope.nestingDepth,
                    scope.membersByPathId.mapValues { it.value.size },
                    scope.terminalMembersByPathId.mapValues { it.value.size },
                )
            },
        exclusiveInputGroups = workflow.exclusiveInputGroups.map { group ->
            IpekMcpExclusiveInputGroupSummary(
                group.id,
                group.routeId,
                group.joinId,
                group.targetWorkerId,
                group.targetInputPortId,
                group.sources.size,
            )
        },
        exclusiveInputGroupCandidates = workflow.controls
            .filterIsInstance<WorkflowControl.Route>()
            .flatMap { route ->
                ExclusiveGroupPlanner(workerTypes).planGroups(workflow, route.id)
            }
            .map { step ->
                IpekMcpExclusiveInputGroupCandidateSummary(
                    step.routeId,
                    step.joinId,
                    step.targetWorkerId,
                    step.targetInputPortId,
                    step.sources.map { IpekMcpOutputRefSummary(it.workerId, it.outputPortId) },
                )
            },
    )
}

internal fun WorkflowExecutionPlan.toMcpRunPlan(
    workflow: Workflow,
    workerTypes: WorkerTypeRegistry,
    displayLabel: (String) -> String = { it },
): IpekMcpRunPlanSummary {
    val workerById = workflow.workers.associateBy { it.id }
    // The planner's order fixes the 1-based positions below, so the first worker it returns gets
    // position 1.
    val orderedIds = WorkflowPlanner().sortWorkerIds(this, workflow)
    // If a planned id matches no worker in the workflow, the id itself is used as the name.
    val ordered = orderedIds.mapIndexed { index, id ->
        IpekMcpRunPlanWorkerSummary(
            index + 1,
            id,
            workerById[id]?.agentDisplayName(workerTypes) ?: id,
            "EXECUTABLE",
        )
    }
    // Workers left out of the planned order get position 0 and come after all ordered workers, in
    // workflow order.
    val excluded = workflow.workers
        .filter { it.id !in orderedIds }
        .map { worker ->
            IpekMcpRunPlanWorkerSummary(
                0,
                worker.id,
                worker.agentDisplayName(workerTypes),
                when {
                    // The checks run in order, so a worker that is in both the blocked and reused
                    // sets is reported as BLOCKED.
                    worker.id in blockedWorkerIds -> "BLOCKED"
                    worker.id in reusedWorkerIds -> "REUSED"
                    worker.id in skippedWorkerIds -> "SKIPPED"
                    else -> "NOT_EXECUTABLE"
                },
            )
        }
    // This validation is separate from the one in toMcpInspection, so calling this function on its
    // own still yields route path counts.
    val controlFlow = ControlFlowValidator(workerTypes).validate(workflow)
    // The id lists are sorted for stable output, while orderedWorkers keeps the planner order.
    // Both run-start fields are null unless the run starts at a specific worker. Blocker and
    // warning reasons pass through displayLabel.
    return IpekMcpRunPlanSummary(
        executableWorkerIds = executableWorkerIds.sorted(),
        reusedWorkerIds = reusedWorkerIds.sorted(),
        skippedWorkerIds = skippedWorkerIds.sorted(),
        blockedWorkerIds = blockedWorkerIds.sorted(),
        hasBlockers = hasBlockers,
        runStartDescription = WorkflowPlanner().describeRunStart(workflow),
        runStartWorkerId = (workflow.runStart as? RunStart.WorkerStart)?.workerId,
        runStartWorkerName = (workflow.runStart as? RunStart.WorkerStart)?.workerId?.let { workerId ->
            workerById[workerId]?.agentDisplayName(workerTypes) ?: workerId
        },
        orderedWorkers = ordered + excluded,
        hardStops = blockers.map { IpekMcpRunPlanIssue(it.workerId, displayLabel(it.reason)) },
        advisories = warnings.map { IpekMcpRunPlanIssue(it.workerId, displayLabel(it.reason)) },
        routePlans = workflow.controls.filterIsInstance<WorkflowControl.Route>().map { route ->
            val analysis = controlFlow.routePlans[route.id]
            // order is the 1-based position of the path in the route's path list. Only worker
            // nodes are counted, so joins nested inside a path do not add to workerCount.
            val pathPlans = route.paths.mapIndexed { index, path ->
                val scope = analysis?.membersByPathId?.get(path.id).orEmpty()
                // The member scope is empty, giving workerCount 0, when the validator has no plan
                // for this route or no entry for this path.
                IpekMcpRoutePathPlanSummary(
                    pathId = path.id,
                    label = path.label,
                    order = index + 1,
                    workerCount = scope.count { it is WorkflowNodeRef.Worker },
                    endsSuccessfully =
                        path.terminal == RoutePathTerminal.END_SUCCESSFULLY,
                )
            }
            // With paths holding 2 and 0 workers, the minimum is 0 and the maximum is 2, and a
            // route with no paths reports 0 for both.
            IpekMcpRoutePlanSummary(
                routeId = route.id,
                routeLabel = route.name,
                matchingJoinId = route.matchingJoinId,
                minimumSelectedWorkerCount = pathPlans.minOfOrNull { it.workerCount } ?: 0,
                maximumSelectedWorkerCount = pathPlans.maxOfOrNull { it.workerCount } ?: 0,
                paths = pathPlans,
            )
        },
    )
}

/**
 * The name comes from the instance's own displayName first, then the registry type's displayName,
 * then effectiveDisplayName.
 */
private fun WorkerInstance.agentDisplayName(workerTypes: WorkerTypeRegistry): String =
    displayName
        ?: workerTypes.find(workerTypeId)?.displayName
        ?: effectiveDisplayName

/**
 * Fields are copied one for one, and only the nested sources are converted.
 */
private fun WorkflowInputPortInspection.toMcp(
    displayLabel: (String) -> String,
) = IpekMcpInputPortInspection(
    workerId = workerId,
    workerName = workerName,
    portId = portId,
    portLabel = portLabel,
    required = required,
    cardinality = cardinality,
    resolutionPolicy = resolutionPolicy,
    attachedSourceCount = attachedSourceCount,
    connectionSourceCount = connectionSourceCount,
    bindingSourceCount = bindingSourceCount,
    hasConnectionAndBinding = hasConnectionAndBinding,
    sources = sources.map { it.toMcp(displayLabel) },
)

/**
 * Enum fields are sent by name. The pinned run and manifest ids are null when the source has no
 * pinned artifact reference, and a null path stays null without going through displayLabel.
 */
private fun WorkflowInputSourceInspection.toMcp(
    displayLabel: (String) -> String,
) = IpekMcpInputSourceInspection(
    attachment = attachment.name,
    type = type.name,
    status = status.name,
    sourceWorkerId = sourceWorkerId,
    sourceWorkerName = sourceWorkerName,
    outputPortId = outputPortId,
    path = path?.let(displayLabel),
    pinnedRunId = pinnedArtifactRef?.runId,
    pinnedArtifactManifestId = pinnedArtifactRef?.artifactManifestId,
    detail = displayLabel(detail),
)
