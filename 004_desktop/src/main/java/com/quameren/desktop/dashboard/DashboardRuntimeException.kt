/*
 * Unchecked exception for dashboard failures, carrying a message and optional cause.
 */
package com.quameren.desktop.dashboard

class DashboardRuntimeException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
