package com.quameren.desktop.dashboard

/** A dashboard could not be published to hosting; the message is shown to the user. */
open class DashboardPublishException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
