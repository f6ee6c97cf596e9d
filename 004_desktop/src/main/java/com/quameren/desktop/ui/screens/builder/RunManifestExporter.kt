package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionResult
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import java.io.File

/**
 * Saves one output port of a run into the project at [target], with the provenance record
 * that [ArtifactPromotionService] keeps for each copy.
 */
internal class RunManifestExporter(
    private val projectRoot: File,
    private val manifest: WorkflowRunManifest,
    private val workerId: String,
    private val outputId: String,
    private val target: File,
    private val promotions: ArtifactPromotionService = ArtifactPromotionService(),
) {
    fun exportToProjectFolder(): ArtifactPromotionResult =
        promotions.promote(projectRoot, manifest, workerId, outputId, target.absolutePath)
}
