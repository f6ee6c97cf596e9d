/*
 * Reads a project's import checklist from its folder through ImportChecklistStore, the same read
 * ImportChecklistLoader performs, and returns the nullable result unchanged.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ImportChecklistStore
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ImportChecklistScanner(
    private val project: Project,
) {
    suspend fun runSuspend(scope: CoroutineScope): ProjectPackageImportChecklist? {
        return ImportChecklistStore.readChecklist(File(project.folderPath))
    }
}
