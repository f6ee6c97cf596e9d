package com.quameren.desktop.domain.projectpackage

import java.io.File

/**
 * Imports the folder that [file] points to at the time of the call, via
 * [ProjectPackageImporter.importFolder].
 */
private class ImportFileStep(
    private val importer: ProjectPackageImporter,
    private val file: () -> File,
) {
    suspend fun importFile() {
        // The file is looked up on each call, not when the step is built.
        ProjectPackageImporter.importFolder(importer, file())
    }
}
