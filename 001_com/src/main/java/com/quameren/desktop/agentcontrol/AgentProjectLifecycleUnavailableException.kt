/*
 * Another message-only IllegalStateException subtype that can be caught separately from the
 * conflict exception.
 */
package com.quameren.desktop.agentcontrol

internal class AgentProjectLifecycleUnavailableException(
    message: String,
) : IllegalStateException(message)
