package com.quameren.desktop.redaction

/**
 * A source of read-only context blocks for an agent request. Each provider answers the kinds it
 * knows from [CheckpointSummary.requestedKinds] and ignores the rest.
 */
interface ContextProvider {
    val providerId: String

    fun buildBlocks(request: CheckpointSummary, toolContext: ToolCallContext): List<ContextBlock>
}
