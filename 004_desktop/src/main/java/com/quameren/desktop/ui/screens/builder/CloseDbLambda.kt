/*
 * Runs as a suspend lambda on a coroutine scope and closes a Project DB session through the store.
 * Any failure from closeSession is caught and logged as a warning rather than thrown. On success
 * it logs the checkpoint and WAL state that the close reports.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.datastore.ProjectDb
import com.quameren.desktop.datastore.ProjectDbStore
import kotlinx.coroutines.CoroutineScope

/**
 * Closes the Project DB through [ProjectDbStore.closeSession] and logs the outcome.
 */
internal class CloseDbLambda(
    private val store: ProjectDbStore,
    private val db: ProjectDb,
    private val viewModel: WorkflowManagerViewModel,
    private val projectName: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching turns any exception from closeSession into a failed Result, so exactly one
        // of the two callbacks below runs.
        val result = runCatching { store.closeSession(db) }
        result.onSuccess { closed ->
            viewModel.logger.info { "Closed Project DB for '$projectName'; checkpointComplete=${closed.checkpointComplete}, walBytesRemaining=${closed.walBytesRemaining}" }
        }
        result.onFailure { throwable ->
            viewModel.logger.warn(throwable) { "Failed to close Project DB for '$projectName'" }
        }
    }
}
