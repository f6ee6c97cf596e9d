/*
 * Canonicalises a project path on the IO dispatcher, then collects the checkpoint repository's
 * project-change flow with a ProjectChangeCollector bound to that canonical path and the screen
 * actions.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.datastore.CheckpointRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResolveAndCollect(
    private val repository: CheckpointRepository,
    private val path: String,
    private val actions: BuilderScreenActions,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A path that cannot be canonicalised is not watched at all.
        val resolved = withContext(Dispatchers.IO) {
            runCatching { File(path).canonicalPath }.getOrNull()
        } ?: return
        // collect suspends until the flow ends or the calling coroutine is cancelled.
        repository.observeProjectChanges().collect(ProjectChangeCollector(resolved, actions))
    }
}
