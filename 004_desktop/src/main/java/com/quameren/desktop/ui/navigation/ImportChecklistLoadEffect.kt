/*
 * Loads a project's import checklist through ImportChecklistLoader on the IO dispatcher and
 * publishes the result, which may be null, to Compose state.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportChecklistLoadEffect(
    private val project: Project,
    private val checklistState: MutableState<ProjectPackageImportChecklist?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val state = checklistState
        val checklist = withContext(Dispatchers.IO) { ImportChecklistLoader(project).runSuspend(this) }
        // This write runs after withContext returns, so it happens on the caller's dispatcher
        // rather than on IO.
        state.setImportChecklist(checklist)
    }
}
