package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.domain.logging.Logger
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginLogger

/**
 * Forwards plugin log messages to the desktop [Logger].
 *
 * DEBUG is forwarded as info with a "[DEBUG]" prefix.
 */
class WorkerPluginLoggerAdapter(
    private val uiLogger: Logger
) : WorkerPluginLogger {
    override fun log(level: WorkerPluginLogger.Level, message: String, throwable: Throwable?) {
        when (level) {
            // The prefix keeps debug output visible at info level and distinct from real info
            // lines.
            WorkerPluginLogger.Level.DEBUG   -> uiLogger.info("[DEBUG] $message")
            WorkerPluginLogger.Level.INFO    -> uiLogger.info(message)
            WorkerPluginLogger.Level.WARNING -> uiLogger.warn(message)
            // Only ERROR passes the throwable on; other levels drop it. It may be null.
            WorkerPluginLogger.Level.ERROR   -> uiLogger.error(message, throwable)
        }
    }
}
