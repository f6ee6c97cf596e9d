/*
 * Defines the closed set of steps a prepared dashboard action can hold: open an external URL, send
 * an HTTP request, open a run, run a workflow, navigate to a page, or write to a datastore.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionStep

/**
 * Because it is sealed, a when over steps can be exhaustive without an else branch.
 */
public sealed interface DashboardActionStep {
    public data class OpenExternalStep(val normalized: NormalizedDashboardUrl) : DashboardActionStep
    public data class HttpRequestStep(
        val source: ActionStep.HttpRequest,
        val normalized: NormalizedDashboardUrl,
    ) : DashboardActionStep
    public data class OpenRunStep(
        val workflowId: String,
        val runId: String,
    ) : DashboardActionStep
    public data class RunWorkflowStep(
        val workflowId: String,
        val workflowName: String,
        val expectedWorkflowRevision: String,
        val expectedRunSpecHash: String,
        val input: PreparedInputArtifact?,
        val acknowledgeLargeFanOut: Boolean,
    ) : DashboardActionStep
    public data class NavigateStep(
        val page: String,
        val parameters: Map<String, String>,
    ) : DashboardActionStep
    public data class DatastoreWriteStep(val source: ActionStep.DatastoreWrite) : DashboardActionStep
}
