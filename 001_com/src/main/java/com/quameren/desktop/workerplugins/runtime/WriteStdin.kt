/*
 * Hands the process's stdin pipe and the request to the runner's writeStdin routine.
 */
package com.quameren.desktop.workerplugins.runtime

import com.quameren.workerplugin.sdk.runtime.ManagedProcessRequest

internal suspend fun IpekManagedProcessRunner.feedStdin(
    process: Process,
    request: ManagedProcessRequest,
) = writeStdin(process.outputStream, request)
