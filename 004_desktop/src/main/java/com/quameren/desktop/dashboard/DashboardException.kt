package com.quameren.desktop.dashboard

/**
 * Unchecked, so callers need not declare it; cause stays null when no underlying exception exists.
 */
open class DashboardException(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause) {
    /** A machine-readable code, when the thrower gives one. */
    var code: String? = null
        private set

    constructor(errorCode: String, message: String) : this(message) {
        this.code = errorCode
    }
}
