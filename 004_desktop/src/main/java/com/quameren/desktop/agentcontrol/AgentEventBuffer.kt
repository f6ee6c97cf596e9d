package com.quameren.desktop.agentcontrol

/** One finished agent tool call, as kept by [AgentEventBuffer]. */
data class AgentToolCallEvent(
    val toolName: String,
    val surface: AgentControlChannel,
    val projectId: String?,
    val clientName: String?,
    val isError: Boolean,
    val timestampMillis: Long,
)

/**
 * The most recent agent tool calls of one registry, newest last, capped at [capacity]. Recording a
 * result hands it back unchanged, so the caller returns exactly what was recorded.
 */
class AgentEventBuffer(
    private val capacity: Int = 200,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val events = ArrayDeque<AgentToolCallEvent>()

    fun record(event: AgentToolCallEvent) {
        synchronized(events) {
            events.addLast(event)
            while (events.size > capacity.coerceAtLeast(1)) events.removeFirst()
        }
    }

    fun recordToolResult(toolName: String, result: ControlToolResult, context: IpekActorContext): ControlToolResult {
        record(
            AgentToolCallEvent(
                toolName = toolName,
                surface = context.surface,
                projectId = context.projectId,
                clientName = context.clientName,
                isError = result.isError,
                timestampMillis = clock(),
            ),
        )
        return result
    }

    fun snapshot(): List<AgentToolCallEvent> = synchronized(events) { events.toList() }
}
