/*
 * Error for a process that ran past its time limit, exposing that limit in seconds.
 */
package com.quameren.workerplugin.sdk.runtime

class ManagedProcessTimeoutException(
    val timeoutSeconds: Long,
    message: String,
) : ManagedProcessException(message)
