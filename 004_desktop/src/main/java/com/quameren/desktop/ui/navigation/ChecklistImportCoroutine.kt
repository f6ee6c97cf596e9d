/*
 * Runs ChecklistFileLoader on the IO dispatcher so the file work stays off the calling thread,
 * then stores the result in state.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChecklistImportCoroutine(f: File, state: MutableState<ProjectPackageImportChecklist?>) {
    val loaded = withContext(Dispatchers.IO) {
        ChecklistFileLoader(f)
    }
    // This runs after withContext returns, back on the caller's context, and a null result is
    // stored as is.
    state.value = loaded
}
