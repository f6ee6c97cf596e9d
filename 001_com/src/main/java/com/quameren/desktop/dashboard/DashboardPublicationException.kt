/*
 * Unchecked exception with a message and an optional cause, null by default.
 */
package com.quameren.desktop.dashboard

class DashboardPublicationException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
