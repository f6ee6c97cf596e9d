package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import java.io.File

/**
 * The result of one export run. [Written] carries the written file, its byte
 * count and digest, and the written manifest. [Failed] names the stage and the
 * reason of an abort.
 */
sealed interface ExportOutcome {

    data class Written(
        val file: File,
        val bytes: Long,
        val sha256: String,
        val manifest: ProjectPackageManifest,
    ) : ExportOutcome

    /**
     * Carries no file or manifest, so callers must branch on the subtype before reading either.
     */
    data class Failed(val stage: String, val reason: String) : ExportOutcome
}
