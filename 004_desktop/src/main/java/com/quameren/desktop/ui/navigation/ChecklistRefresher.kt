/*
 * Applies one checklist item change on the IO dispatcher, publishes the resulting checklist into
 * Compose state, and sends an analytics event when that change closes the checklist. The previous
 * value is read before the write so that transition can be detected.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import com.quameren.desktop.ui.screens.builder.BuilderUiState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChecklistRefresher(
    private val analytics: AnalyticsTracker,
    private val checklistState: MutableState<ProjectPackageImportChecklist?>,
    private val file: File,
    private val itemKey: String,
    private val done: Boolean,
    private val builderState: State<BuilderUiState>
) {
    suspend fun refreshChecklist() {
        // Captured before the state is overwritten, since the completion check compares against
        // it.
        val previous = checklistState.value
        val updated = withContext(Dispatchers.IO) {
            ChecklistLoader(file, itemKey, done).loadChecklist()
        }
        checklistState.value = updated
        // Report completion only when this update finished the last open items.
        if (updated != null && updated.remaining == 0 && (previous?.remaining ?: 0) > 0) {
            analytics.track(
                AnalyticsEvent.IMPORT_CHECKLIST_COMPLETED,
                mapOf(
                    AnalyticsKey.PROJECT_ID to builderState.value.currentProject?.id,
                    AnalyticsKey.ROWS to updated.rows().size,
                    AnalyticsKey.DAYS_SINCE_IMPORT to ((System.currentTimeMillis() - updated.importedAt) / 86_400_000L)
                )
            )
        }
    }
}
