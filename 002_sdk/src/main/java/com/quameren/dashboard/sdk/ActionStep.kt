/*
 * Sealed set of data-only steps an action can describe: workflow runs, navigation, external links,
 * HTTP requests and datastore writes, so a `when` over it can be exhaustive.
 */
package com.quameren.dashboard.sdk

sealed interface ActionStep {
    data class RunWorkflow(
        val workflowId: String,
        val input: InputArtifact? = null
    ) : ActionStep

    data class OpenRun(
        val workflowId: String,
        val runId: String
    ) : ActionStep

    data class Navigate(val destination: Navigation) : ActionStep

    data class OpenExternal(val url: String) : ActionStep

    data class HttpRequest(
        val method: HttpMethod,
        val url: String,
        val headers: Map<String, ActionValue> = emptyMap(),
        val body: ActionBody? = null
    ) : ActionStep

    data class DatastoreWrite(
        val sql: String,
        val arguments: List<Any?> = emptyList(),
        val requiresFreshData: Boolean = true
    ) : ActionStep
}
