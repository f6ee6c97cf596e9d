package com.quameren.desktop.domain.usecases.builder

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow

/** The caller observes [stateFlow] and may await completion via [awaitCompletion]. */
public class RunHandle internal constructor(
    public val runId: String,
    public val stateFlow: StateFlow<CoordinatedRunSnapshot>,
    private val completion: CompletableDeferred<Result<Unit>>,
) {
    /**
     * Suspends until the completion deferred is set; several callers may await it.
     */
    public suspend fun awaitCompletion(): Result<Unit> = completion.await()
}
