/*
 * Waits up to gracefulShutdownMs for exit. The Result holds true on exit and false on timeout, and
 * any thrown exception is captured in it.
 */
package com.quameren.desktop.workerplugins.runtime

import java.util.concurrent.TimeUnit

internal suspend fun IpekManagedProcessRunner.waitForGracefulExit(
    process: Process,
): Result<Boolean> = runCatching {
    process.waitFor(gracefulShutdownMs, TimeUnit.MILLISECONDS)
}
