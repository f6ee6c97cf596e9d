package com.quameren.desktop.redaction

import com.quameren.desktop.assistant.AssistantDestination
import com.quameren.desktop.assistant.AssistantMode

/** The assistant modes under the name the MCP context code uses (AiConnection.STATE_DIAGNOSIS). */
typealias AiConnection = AssistantMode

/** The screen a context request is answered for (Workflow Manager, Builder, Settings). */
typealias ToolCallContext = AssistantDestination

/** The screen's display name, e.g. "Workflow Manager". */
val ToolCallContext.workspaceName: String
    get() = label

/**
 * One context request: the assistant mode it is made in, the context kinds it asks for and a short
 * description of why.
 */
data class CheckpointSummary(
    val state: AiConnection,
    val scopes: Set<String>,
    val summary: String,
) {
    /** The mode the request is routed under. */
    val route: AiConnection
        get() = state

    val requestedKinds: Set<String>
        get() = scopes

    val contextKinds: Set<String>
        get() = scopes
}
