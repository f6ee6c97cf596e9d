/*
 * Contract for running an external process from a request and suspending until its result is
 * available.
 */
package com.quameren.workerplugin.sdk.runtime

interface ManagedProcessRunner {
    suspend fun run(request: ManagedProcessRequest): ManagedProcessResult
}
