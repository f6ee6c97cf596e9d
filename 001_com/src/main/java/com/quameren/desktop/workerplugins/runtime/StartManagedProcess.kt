/*
 * Builds and launches an operating-system process from a ManagedProcessRequest. Any launch failure
 * is rethrown as a ManagedProcessStartException that names the request.
 */
package com.quameren.desktop.workerplugins.runtime

import com.quameren.workerplugin.sdk.runtime.ManagedProcessRequest
import com.quameren.workerplugin.sdk.runtime.ManagedProcessStartException

internal suspend fun startManagedProcess(request: ManagedProcessRequest): Process =
    try {
        val builder = ProcessBuilder(request.command)
        request.workingDirectory?.let(builder::directory)
        // Clearing the inherited environment first means only request.environment reaches the
        // child. Otherwise, request entries override inherited keys.
        if (!request.inheritEnvironment) {
            builder.environment().clear()
        }
        builder.environment().putAll(request.environment)
        // Stderr stays on its own pipe so stdout and stderr can be drained separately.
        builder.redirectErrorStream(false)
        builder.start()
    } catch (failure: Throwable) {
        throw ManagedProcessStartException(
            "Could not start managed process '${request.displayName}': " +
                (failure.message?.takeIf { it.isNotBlank() } ?: failure::class.simpleName.orEmpty()),
            failure,
        )
    }
