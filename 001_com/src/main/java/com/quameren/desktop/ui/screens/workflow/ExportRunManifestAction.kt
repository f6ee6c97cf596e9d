/*
 * Wraps one artifact promotion for a run manifest. The constructor captures the inputs, and
 * runSuspend hands them to the owner's promoter.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionResult
import java.io.File

internal class ExportRunManifestAction(
    private val owner: BuilderScreenActions,
    private val file: File,
    private val manifest: WorkflowRunManifest,
    private val label: String,
    private val exportName: String,
    private val destination: File,
) {
    /**
     * Passes the destination as an absolute path string and returns the promoter's result
     * unchanged.
     */
    suspend fun runSuspend(): ArtifactPromotionResult =
        owner.promoter().promote(file, manifest, label, exportName, destination.absolutePath)
}
