package com.quameren.desktop.redaction

/**
 * Collects the context blocks of every bound [ContextProvider] for one read-only request. Blocks
 * come back highest priority first; equal priorities keep provider order.
 */
class ReadOnlyToolRunner(
    private val contextProviders: List<ContextProvider>,
) {
    class Result(private val collected: List<ContextBlock>) {
        fun blocks(): List<ContextBlock> = collected
    }

    fun execute(request: CheckpointSummary, toolContext: ToolCallContext): Result =
        Result(
            contextProviders
                .flatMap { provider -> provider.buildBlocks(request, toolContext) }
                .sortedByDescending { it.priority },
        )
}
