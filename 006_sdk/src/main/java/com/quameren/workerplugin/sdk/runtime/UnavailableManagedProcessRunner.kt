/*
 * Fallback runner for hosts without process support: every call to run throws
 * ManagedProcessUnavailableException, so it never returns a result.
 */
package com.quameren.workerplugin.sdk.runtime

object UnavailableManagedProcessRunner : ManagedProcessRunner {
    override suspend fun run(request: ManagedProcessRequest): ManagedProcessResult {
        throw ManagedProcessUnavailableException()
    }
}
