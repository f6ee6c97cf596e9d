/*
 * Holds a run task summary along with changed and timed-out flags from a wait.
 */
package com.quameren.desktop.mcp

internal data class IpekMcpRunTaskWaitResult(
    val task: IpekMcpRunTaskSummary,
    val changed: Boolean,
    val timedOut: Boolean
)
