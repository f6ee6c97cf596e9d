package com.quameren.desktop.domain.logging

import androidx.compose.ui.graphics.Color
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/**
 * Functions for working with Logger in coroutines.
 *
 * Provides access to the logger stored in the current coroutine context.
 */

/**
 * Run the given block within a specific logger context.
 *
 * Temporarily replaces the current logger context with the specified one,
 * executing the block with that logger. The original context is restored afterward.
 * Automatically propagates to any coroutines launched within the block.
 *
 * Usage example:
 * ```kotlin
 * val customLoggerContext = UiLoggerContext.create(
 *     workflowId = "wf-1",
 *     projectId = "proj-1",
 *     store = logStore
 * )
 *
 * runInContext(customLoggerContext) {
 *     val log = currentLogger()  // Gets the custom logger
 *     log.debug("Using custom logger")
 *     launch {
 *         val childLog = currentLogger()  // Also gets the custom logger
 *         childLog.debug("Child coroutine using same logger")
 *     }
 * }
 * ```
 *
 * @param loggerContext The logger context to use for this block
 * @param block Suspendable code to execute with the specified logger context
 * @throws Any exception from the block
 */
suspend fun <T> runInContext(loggerContext: UiLoggerContext, block: suspend () -> T): T {
    // Both UiLoggerContext instances share one key, so withContext replaces any existing logger.
    // The outer logger applies again once block returns or throws.
    return withContext(loggerContext) {
        block()
    }
}

/**
 * Retrieve the [Logger] stored in the current coroutine context.
 *
 * This is typically used in suspend functions or coroutine blocks to get
 * the logger instance for logging.
 *
 * @return The logger instance from the coroutine context
 * @throws IllegalStateException if no logger is in the coroutine context
 * @see currentLoggerOrNull for a nullable variant that returns null instead of throwing
 */
suspend fun currentLogger(): Logger {
    // Throws rather than falling back to a no-op logger, so a missing context shows up at the call
    // site. Use currentLoggerOrNull where a logger may be absent.
    return coroutineContext[UiLoggerContext]?.logger
        ?: throw IllegalStateException("No UiLoggerScope found in coroutine context")
}

/**
 * Retrieve the [Logger] stored in the current coroutine context, or null.
 *
 * Unlike [currentLogger], this function returns null instead of throwing
 * if no logger is found. Useful when a logger may or may not be present.
 *
 * @return The logger instance from the coroutine context, or null if not present
 */
suspend fun currentLoggerOrNull(): Logger? {
    // Null only when neither this coroutine nor any parent it inherited context from installed a
    // UiLoggerContext.
    return coroutineContext[UiLoggerContext]?.logger
}

/**
 * Run the given block with additional tags appended to the current logger.
 *
 * Temporarily replaces the current logger context with one enriched with the
 * specified tags, executing the block with that logger. The original context
 * is restored after the block completes. Automatically propagates to coroutines
 * launched within the block.
 *
 * Usage example:
 * ```kotlin
 * runWithTags("phase-1", "init") {
 *     val log = currentLogger()  // has the additional tags "phase-1" and "init"
 *     log.debug("Initializing phase 1")
 *     launch {
 *         val childLog = currentLogger()  // also has the same tags
 *         childLog.debug("Child also in phase-1 and init context")
 *     }
 * }
 * ```
 *
 * @param newTags Tags to append to the current logger's tags
 * @param block Suspendable code to execute with the tagged logger
 * @throws Any exception from the block
 */
suspend fun <T> runWithTags(vararg newTags: String, block: suspend () -> T): T {
    // Throws IllegalStateException before block runs if no logger is in context. runWithTags
    // therefore only works inside a context that already carries a UiLoggerContext.
    val log = currentLogger()
    // The spread passes the vararg array through unchanged; what an empty tag list does is up to
    // the implementation's withTags.
    val taggedLogger = log.withTags(*newTags)
    val taggedContext = UiLoggerContext(taggedLogger)
    // The tagged logger is visible only inside block and its children; the caller keeps the
    // untagged logger.
    return withContext(taggedContext) {
        block()
    }
}

/**
 * Run the given block with a different color tag on the current logger.
 *
 * Temporarily replaces the current logger context with one that has the specified
 * color applied to all log entries, executing the block with that logger.
 * The original context is restored after the block completes. Automatically
 * propagates to coroutines launched within the block.
 *
 * Usage example:
 * ```kotlin
 * runWithColor(Color.Red) {
 *     val log = currentLogger()  // all debug() calls will have color=Red
 *     log.debug("This entry is red")
 * }
 * ```
 *
 * @param color The color to apply, or null to remove the color
 * @param block Suspendable code to execute with the colored logger
 * @throws Any exception from the block
 */
suspend fun <T> runWithColor(color: Color?, block: suspend () -> T): T {
    // Same precondition as runWithTags: without a logger in context this throws before block runs.
    val log = currentLogger()
    // Passing null removes the color instead of keeping the current one.
    val coloredLogger = log.withWorkerColor(color)
    val coloredContext = UiLoggerContext(coloredLogger)
    return withContext(coloredContext) {
        block()
    }
}
