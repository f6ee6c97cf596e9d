/*
 * Reads the UI log entries of one workflow run by asking the actions' log store to read from the
 * path named by the manifest's runPath.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class LoadRunLogs(
    private val actions: BuilderScreenActions,
    private val manifest: WorkflowRunManifest,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<UiLogEntry> =
        actions.logStore.readEntries(
            File(manifest.runPath),
        )
}
