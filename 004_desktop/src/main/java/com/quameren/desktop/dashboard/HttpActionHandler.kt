package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionStep

/** Sends one dashboard HTTP action; values and secrets come from separate resolver functions. */
interface HttpActionHandler {
    fun execute(
        request: ActionStep.HttpRequest,
        url: NormalizedDashboardUrl,
        variable: (String) -> String,
        secret: (String) -> String,
    )
}

/** A dashboard action step that failed, with its machine-readable code. */
class ActionExecutionException(errorCode: String, message: String) : DashboardException(errorCode, message)
