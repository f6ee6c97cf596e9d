package com.quameren.desktop.domain.logging

import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element that carries a [Logger] through the coroutine hierarchy.
 *
 * Provides context-aware logging in coroutines by storing the current logger
 * in the coroutine context, enabling automatic propagation to child coroutines.
 *
 * Usage pattern:
 * ```kotlin
 * val loggerContext = UiLoggerContext.create(
 *     workflowId = "wf-1",
 *     projectId = "proj-1",
 *     store = logStore
 * )
 *
 * launch(loggerContext) {
 *     // Retrieve logger from context
 *     val log = currentLogger()
 *     log.debug("Processing")
 * }
 * ```
 *
 * @property logger The Logger instance to attach to this context
 */
class UiLoggerContext(val logger: Logger) : CoroutineContext.Element {
    /**
     * Key is the companion object, so coroutineContext[UiLoggerContext] finds this element. A
     * nested context replaces an outer one instead of adding a second logger.
     */
    override val key: CoroutineContext.Key<*> = Key

    /**
     * Create a new logger context by adding or entering a scope with a tag.
     *
     * Convenience method for creating the next-level context in the hierarchy.
     *
     * @param tag The tag to add to the logger's tags list
     * @param scope The name of the child logger scope to enter, if any
     * @return A new UiLoggerContext with the scoped logger
     */
    fun withScope(tag: String, scope: String?): UiLoggerContext {
        // The scope is entered before tagging, so the tag lands on the scoped logger. Tagging
        // first would lose the tag whenever withProject returns a different instance.
        val newLogger = logger
            .let { if (scope != null) it.withProject(scope) else it }
            .withRunRequest(tag)
        return UiLoggerContext(newLogger)
    }

    companion object Key : CoroutineContext.Key<UiLoggerContext> {
        /**
         * Create a logger context for a specific workflow.
         *
         * @param workflowId Workflow identifier
         * @param projectId  Project identifier (not used by the logger)
         * @param store      LogStore for persisting entries
         * @param scope      Optional child scope to enter initially
         * @return UiLoggerContext wrapping the logger
         */
        fun create(
            workflowId: String,
            projectId: String,
            store: LogStore,
            scope: String? = null
        ): UiLoggerContext {
            val baseLogger = UiLogger(workflowId, 0, emptyList(), store)
            // Unlike withScope, no tag is added here; only the optional scope is entered.
            val logger = if (scope != null) baseLogger.withProject(scope) else baseLogger
            return UiLoggerContext(logger)
        }

        /**
         * Create a no-op logger context that discards all entries.
         *
         * @return UiLoggerContext with a [NoOpLogger]
         */
        fun createNoOp(): UiLoggerContext {
            // Lets code that calls currentLogger() run without a LogStore and without throwing.
            return UiLoggerContext(NoOpLogger())
        }
    }
}
