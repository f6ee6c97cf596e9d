package com.quameren.desktop.domain.logging

import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element that carries the logger for a workflow.
 */
class LoggerContext(val logger: Logger) : CoroutineContext.Element {
    /**
     * Using Factory as the key lets coroutineContext[LoggerContext] find this element.
     */
    override val key: CoroutineContext.Key<*> = Factory

    companion object Factory : CoroutineContext.Key<LoggerContext> {
        /**
         * Create a root logger context for a new group.
         *
         * @param projectId the id of the originating project — stamped onto
         *   the root logger via [Logger.withProject] when given.
         */
        fun create(
            workflowId: String,
            projectName: String,
            repository: LogRepository,
            projectId: String? = null
        ): LoggerContext {
            // The root logger starts at depth 0 with no tags.
            val baseLogger = ContextLogger(
                workflowId = workflowId,
                depth = 0,
                tags = emptyList(),
                repository = repository
            )
            // withProject returns a new logger, so the result must be the one stored.
            val logger = if (projectId != null) baseLogger.withProject(projectId) else baseLogger
            return LoggerContext(logger = logger)
        }

        /** Create a no-op logger context */
        fun createNoOp(): LoggerContext = LoggerContext(NoOpLogger())
    }

    /**
     * Create a child logger context for a nested group.
     * Without a [projectId] the parent's logger is used as is.
     */
    fun withChild(workflowId: String, projectId: String?): LoggerContext {
        val loggerWithProject = if (projectId != null) {
            logger.withProject(projectId)
        } else {
            logger
        }
        // The project is set before the workflow, so the child logger carries both.
        val childLogger = loggerWithProject.withWorkflow(workflowId)
        return LoggerContext(childLogger)
    }
}
