/*
 * Runs a suspending step, turning ordinary exceptions into a false result plus a callback, and
 * words the message for a failed dashboard build.
 */
package com.quameren.desktop.dashboard

import java.util.concurrent.CancellationException

internal suspend fun runCatchingSuspend(
    function: suspend () -> Unit,
    onError: (Exception) -> Unit,
): Boolean =
    try {
        function()
        true
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than counting as a failure.
        throw error
    } catch (error: Exception) {
        // A failing error handler must not turn the failure into a crash.
        runCatching { onError(error) }
        false
    }

/**
 * An active dashboard takes precedence over the authored flag.
 */
internal fun failureMessage(hasActiveDashboard: Boolean, isAuthored: Boolean): String =
    if (hasActiveDashboard) {
        "The latest dashboard edit failed to build. The last active dashboard remains in use."
    } else if (isAuthored) {
        "The latest authored dashboard edit failed to build. The static compatibility dashboard remains in use."
    } else {
        "The latest dashboard edit failed to build, so this dashboard has nothing active yet."
    }
