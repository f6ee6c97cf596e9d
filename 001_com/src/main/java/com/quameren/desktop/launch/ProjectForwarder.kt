package com.quameren.desktop.launch

import com.quameren.desktop.lifecycle.OpenOutcome
import com.quameren.desktop.lifecycle.SingleInstanceGuard
import java.io.File

/**
 * The single-instance coordinator under the name this launch path uses: the work is done by
 * [SingleInstanceGuard] (instance lock, token-checked loopback endpoint, path handoff).
 */
class ProjectForwarder private constructor(private val guard: SingleInstanceGuard) : AutoCloseable {
    /** Paths handed over by later launches go to [handler], in arrival order. */
    fun setOnOpenPath(handler: (String) -> Unit) = guard.setHandoffHandler(handler)

    /** Later launches ask this instance to come to the front through [handler]. */
    fun setOnActivate(handler: () -> Unit) = guard.setFocusHandler(handler)

    override fun close() = guard.close()

    companion object {
        fun launch(appDataDir: File, paths: List<String>): LaunchResult =
            when (val outcome = SingleInstanceGuard.acquire(appDataDir, paths)) {
                is OpenOutcome.Primary -> LaunchResult.Primary(ProjectForwarder(outcome.coordinator))
                OpenOutcome.FocusedExisting -> LaunchResult.FocusedExisting
                is OpenOutcome.Failed -> LaunchResult.Failed(outcome.message)
            }

        /**
         * Hands [path] to the running instance. False when no running instance took the request,
         * including when none is running any more.
         */
        fun forward(appDataDir: File, path: String): Boolean =
            when (val outcome = SingleInstanceGuard.acquire(appDataDir, listOf(path))) {
                is OpenOutcome.Primary -> {
                    outcome.coordinator.close()
                    false
                }
                OpenOutcome.FocusedExisting -> true
                is OpenOutcome.Failed -> false
            }
    }
}
