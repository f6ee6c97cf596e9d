/*
 * Resolves a worker's effective stall, total and silence-warning seconds from this policy and the
 * caller's requested values, where null comes back when no limit or warning applies.
 * resolveSilenceWarning takes the stall value already resolved, so the stall timeout must be
 * resolved first.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
data class WorkerExecutionPolicy(
    val silenceWarningSeconds: Long? = null,
    val stallTimeoutMode: WorkerTimeoutOverrideMode = WorkerTimeoutOverrideMode.INHERIT,
    val stallTimeoutSeconds: Long = 600,
    val totalTimeoutMode: WorkerTimeoutOverrideMode = WorkerTimeoutOverrideMode.INHERIT,
    val totalTimeoutSeconds: Long = 7_200
) {
    /**
     * A zero or negative value makes construction throw IllegalArgumentException.
     */
    init {
        require(silenceWarningSeconds == null || silenceWarningSeconds > 0L) { "silenceWarningSeconds must be positive." }
        require(stallTimeoutSeconds > 0L) { "stallTimeoutSeconds must be positive." }
        require(totalTimeoutSeconds > 0L) { "totalTimeoutSeconds must be positive." }
    }

    fun resolveStallTimeout(requestedSeconds: Long?): Long? = resolve(stallTimeoutMode, stallTimeoutSeconds, requestedSeconds)

    fun resolveTotalTimeout(requestedSeconds: Long?): Long? = resolve(totalTimeoutMode, totalTimeoutSeconds, requestedSeconds)

    fun resolveSilenceWarning(
        requestedSeconds: Long?,
        resolvedStallSeconds: Long?
    ): Long? {
        // A configured warning overrides the request, and a non-positive result gives null.
        val configured = silenceWarningSeconds ?: requestedSeconds
        val warning = configured?.takeIf { it > 0L } ?: return null
        // The warning never exceeds the stall: warning 900 with stall 600 gives 600, and a null
        // stall leaves 900.
        return resolvedStallSeconds?.let(warning::coerceAtMost) ?: warning
    }

    private fun resolve(
        mode: WorkerTimeoutOverrideMode,
        customSeconds: Long,
        requestedSeconds: Long?
    ): Long? = when (mode) {
        // A null, zero or negative request yields null, the same result as DISABLED.
        WorkerTimeoutOverrideMode.INHERIT -> requestedSeconds?.takeIf { it > 0L }
        // CUSTOM ignores the request entirely.
        WorkerTimeoutOverrideMode.CUSTOM -> customSeconds.coerceAtLeast(1L)
        WorkerTimeoutOverrideMode.DISABLED -> null
    }
}
