package com.quameren.desktop.analytics

/**
 * Hooks the tracker into the process: uncaught exceptions are reported as unhandled crashes
 * before the handler that was installed earlier runs.
 */
object AnalyticsSetup {
    fun install(tracker: AnalyticsTracker) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                tracker.captureException(
                    error,
                    mapOf(AnalyticsKey.CRASH_CATEGORY.key to "uncaught_exception"),
                    handled = false
                )
            }
            previous?.uncaughtException(thread, error) ?: error.printStackTrace()
        }
    }
}
