/*
 * An IllegalStateException subtype that carries only a message, so callers can catch it apart from
 * other state errors.
 */
package com.quameren.desktop.agentcontrol

internal class AgentProjectLifecycleConflictException(
    message: String,
) : IllegalStateException(message)
