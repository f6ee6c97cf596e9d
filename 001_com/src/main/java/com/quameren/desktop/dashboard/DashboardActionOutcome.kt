/*
 * Models an action's result as a message token, a confirmation intent token, or a redirect to a
 * page with optional parameters, notice and state.
 */
package com.quameren.desktop.dashboard

internal sealed interface DashboardActionOutcome {
    data class Message(val messageToken: String) : DashboardActionOutcome
    data class Confirm(val intentToken: String) : DashboardActionOutcome
    data class Redirect(
        val page: String,
        val parameters: Map<String, String> = emptyMap(),
        val noticeToken: String? = null,
        val stateParameters: Map<String, List<String>>? = null,
    ) : DashboardActionOutcome
}
