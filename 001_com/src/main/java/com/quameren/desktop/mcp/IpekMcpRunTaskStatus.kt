/*
 * Enumerates the states a run task can report, serializable for transport.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
enum class IpekMcpRunTaskStatus { STARTING, RUNNING, CANCELLING, SUCCEEDED, PARTIAL_SUCCESS, FAILED, CANCELLED, BLOCKED, TIMED_OUT, HUNG }
