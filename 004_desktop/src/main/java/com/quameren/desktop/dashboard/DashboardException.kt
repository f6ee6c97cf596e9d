package com.quameren.desktop.dashboard

/**
 * Unchecked, so callers need not declare it; cause stays null when no underlying exception exists.
 */
open class DashboardException(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
