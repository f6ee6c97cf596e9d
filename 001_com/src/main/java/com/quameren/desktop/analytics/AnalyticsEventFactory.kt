package com.quameren.desktop.analytics

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.Workflow

/** How a Route evaluation or the control-flow validation before a run ended. */
enum class RouteOutcome(val wireName: String) {
    SELECTED("selected"),
    EVALUATOR_FAILED("evaluator_failed"),
    SOURCE_UNAVAILABLE("source_unavailable"),
    VALIDATION_FAILED("validation_failed"),
}

/** Builds the properties of the route and control-flow events. */
object AnalyticsEventFactory {
    fun create(workflow: Workflow, outcome: RouteOutcome): Map<String, Any?> =
        workflowAttributes(workflow) + mapOf(
            AnalyticsKey.CONTROL_COUNT.of(workflow.controls.size),
            AnalyticsKey.ROUTE_OUTCOME.of(outcome.wireName),
        )

    fun routeEvaluationProperties(
        workflow: Workflow,
        controlType: String,
        source: RouteDecisionSource,
        outcome: RouteOutcome,
    ): Map<String, Any?> =
        workflowAttributes(workflow) + mapOf(
            AnalyticsKey.CONTROL_PRESENTATION.of(controlType),
            AnalyticsKey.ROUTE_SOURCE_KIND.of(
                when (source) {
                    is RouteDecisionSource.WorkerOutput -> "worker_output"
                    is RouteDecisionSource.PinnedArtifact -> "pinned_artifact"
                    is RouteDecisionSource.ProjectPath -> "project_path"
                },
            ),
            AnalyticsKey.ROUTE_OUTCOME.of(outcome.wireName),
        )
}
