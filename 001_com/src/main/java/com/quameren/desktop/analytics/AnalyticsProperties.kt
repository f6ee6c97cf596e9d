package com.quameren.desktop.analytics

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.Workflow
import java.io.File

/** The file properties of an event about this file (name, lowercased extension, size bucket). */
fun File.fileAnalyticsProperties(): Map<String, Any?> = fileAttributes(this)

/**
 * The properties of a flow-control event: the workflow's buckets, how the control is shown
 * ("route" or "condition"), where it takes its decision from, and the outcome when it was evaluated.
 */
fun flowControlProperties(
    workflow: Workflow,
    controlType: String,
    source: RouteDecisionSource,
    outcome: RouteOutcome? = null,
): Map<String, Any?> {
    // Adding a control evaluates nothing, so its event carries no outcome.
    val properties = AnalyticsEventFactory.routeEvaluationProperties(workflow, controlType, source, outcome ?: RouteOutcome.SELECTED)
    return if (outcome == null) properties - AnalyticsKey.ROUTE_OUTCOME.key else properties
}
