package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color

/**
 * Logger whose entries are displayed in the UI.
 *
 * Derived loggers can be created with additional tags, a scope or a color.
 *
 * Usage examples:
 * ```kotlin
 * val log = currentLogger()
 * log.debug("Simple message")
 * log.debug("Message with context", mapOf("workflowId" to "abc"))
 *
 * // Context-scoped logging
 * val jobLogger = log.findScope("job-1")
 * jobLogger.debug("Job-specific message")
 *
 * // Add persistent tags
 * val coloredLog = log.withColor(Color.Red).withTag("hw")
 * ```
 */
interface UiLogger2 {
    // ========== Logging Methods ==========
    /**
     * Log an info message.
     *
     * @param message The message to log
     * @param metadata Additional key-value pairs to include in the log entry
     */
    fun info(message: String, metadata: Map<String,Any> = emptyMap())

    /**
     * Log a debug message.
     *
     * @param message The message to log
     * @param metadata Additional key-value pairs to include in the log entry
     */
    fun debug(message: String, metadata: Map<String,Any> = emptyMap())

    /**
     * Parameter order is length before start, so named arguments avoid silently swapping the two
     * Ints; metadata works as in info.
     */
    fun logRange(message: String, length: Int, start: Int, metadata: Map<String,Any> = emptyMap())

    /**
     * e defaults to null, so an exception-level entry can be logged without a Throwable at hand.
     */
    fun logException(message: String, e: Throwable? = null, metadata: Map<String,Any> = emptyMap())

    /**
     * Log a warning message.
     *
     * @param message The message to log
     * @param metadata Additional key-value pairs to include in the log entry
     */
    fun warn(message: String, metadata: Map<String,Any> = emptyMap())

    // ========== Derived Loggers ==========

    fun withTags(vararg tags: String): UiLogger2

    /**
     * Create a logger scoped to the given [tag].
     *
     * The default implementation returns this logger unchanged.
     *
     * @param tag Identifier for this scope
     * @return Logger scoped to this tag
     */
    fun withTag(tag: String): UiLogger2 {
        // Returning this means the tag is dropped unless an implementation overrides it.
        // UiLoggerContext.withScope relies on this call to add its tag.
        return this
    }

    /**
     * Find the logger for the given scope [tag].
     *
     * The default implementation returns this logger unchanged.
     *
     * @param tag The scope tag to search for
     * @return The logger instance for the scope
     */
    fun findScope(tag: String): UiLogger2 {
        // Falling back to this logger means an implementation without scopes keeps logging to the
        // current target instead of failing.
        return this
    }

    /**
     * Create a logger instance with a specific color tag.
     *
     * The color is applied to all log entries created by this logger,
     * enabling visual organization in the UI.
     *
     * @param color The color to tag log entries with, or null to remove color
     * @return Logger instance configured with the specified color
     */
    fun withColor(color: Color?): UiLogger2
}
