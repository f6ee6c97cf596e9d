/*
 * Publish failure that carries a detail string and numeric status code alongside its message.
 */
package com.quameren.desktop.dashboard

class HostedDashboardException(
    val detail: String,
    val statusCode: Int,
    message: String,
    cause: Throwable? = null,
) : DashboardPublishException(
    message,
    cause,
)
