/*
 * Unchecked exception carrying a message and an optional underlying cause.
 */
package com.quameren.desktop.dashboard

internal class DashboardDataException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
