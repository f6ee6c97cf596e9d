/*
 * Wraps an IpekAgentCheckpointError in an IllegalStateException, taking its message from
 * failure.message(), and keeps the failure available to catch handlers.
 */
package com.quameren.desktop.agentcontrol

class IpekAgentCheckpointSafetyException(
    val failure: IpekAgentCheckpointError
) : IllegalStateException(failure.message())
