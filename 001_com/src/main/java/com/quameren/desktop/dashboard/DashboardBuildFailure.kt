/*
 * Signals a failed dashboard build, keeping the failing stage and detail apart from the message.
 */
package com.quameren.desktop.dashboard

class DashboardBuildFailure(
    message: String,
    val stage: String,
    val detail: String,
) : IllegalArgumentException(message)
