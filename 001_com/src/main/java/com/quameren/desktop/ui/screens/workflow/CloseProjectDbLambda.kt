/*
 * Checkpoints the project database when a project closes and logs the outcome; nothing is returned
 * or thrown to the caller.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.datastore.CheckpointRepository
import com.quameren.desktop.datastore.PendingCheckpoint
import com.quameren.desktop.datastore.ProjectDatabase
import kotlinx.coroutines.CoroutineScope

/** Implements the close-project database callback. */
internal class CloseProjectDbLambda(private val checkpointRepository: CheckpointRepository, private val projectDb: ProjectDatabase, private val actions: BuilderScreenActions, private val projectName: String) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // runCatching turns any checkpoint failure into a warning log, so closing carries on; on
        // success the log reports whether the checkpoint completed and how many WAL bytes remain.
        runCatching { checkpointRepository.checkpoint(projectDb) }
            .onSuccess { actions.logger.info { closedMessage(projectName, it) } }
            .onFailure { error -> actions.logger.warn(error) { failedMessage(projectName) } }
    }

    private fun closedMessage(projectName: String, checkpoint: PendingCheckpoint): String = "Closed Project DB for '$projectName'; checkpointComplete=${checkpoint.checkpointComplete}, walBytesRemaining=${checkpoint.walBytesRemaining}"

    private fun failedMessage(projectName: String): String = "Failed to close Project DB for '$projectName'"

}
