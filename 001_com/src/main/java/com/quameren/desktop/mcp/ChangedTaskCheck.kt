package com.quameren.desktop.mcp

/** Whether the task is terminal or, unless [terminalOnly], was updated after [cursorUpdatedAt]. */
internal class ChangedTaskCheck(
    private val taskId: String,
    private val terminalOnly: Boolean,
    private val cursorUpdatedAt: Long,
) {
    operator fun invoke(registry: List<IpekMcpRunTaskSummary>): Boolean {
        // An unknown task id counts as unchanged rather than failing.
        val summary = registry.firstOrNull { it.taskId == taskId } ?: return false
        // Terminal tasks always count, whatever their updatedAt.
        return summary.terminal || (!terminalOnly && summary.updatedAt > cursorUpdatedAt)
    }
}
