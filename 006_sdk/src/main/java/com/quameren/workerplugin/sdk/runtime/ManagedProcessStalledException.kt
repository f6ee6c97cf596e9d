/*
 * Error for a stalled process, carrying the stall limit in seconds alongside its message.
 */
package com.quameren.workerplugin.sdk.runtime

class ManagedProcessStalledException(
    val stallTimeoutSeconds: Long,
    message: String,
) : ManagedProcessException(message)
