/*
 * Error for a process that failed to start, keeping the underlying cause attached for diagnosis.
 */
package com.quameren.workerplugin.sdk.runtime

class ManagedProcessStartException(
    message: String,
    cause: Throwable,
) : ManagedProcessException(message, cause)
