package com.quameren.workerplugin.sdk.runtime

/** A managed process that failed to start, timed out or stalled. */
open class ManagedProcessException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
