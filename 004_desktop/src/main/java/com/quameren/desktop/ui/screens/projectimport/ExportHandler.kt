package com.quameren.desktop.ui.screens.projectimport

import com.quameren.desktop.domain.projectpackage.ExportOutcome
import com.quameren.desktop.domain.projectpackage.ExportSelection
import com.quameren.desktop.domain.projectpackage.PackageKind
import com.quameren.desktop.domain.projectpackage.ProjectExporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The export dialog's state holder: reads what the project holds, keeps the user's choices and
 * writes the handover package with [exporter] on [scope].
 */
class ExportHandler(
    private val exporter: ProjectExporter,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(ExportUiState())
    val state: StateFlow<ExportUiState> = mutableState.asStateFlow()

    /** Everything the project holds is chosen; the package is a handover named after the project. */
    suspend fun load(projectId: String) {
        mutableState.value = ExportUiState(loading = true)
        val inventory = runCatching { exporter.gatherInventory(projectId) }
            .getOrElse { error ->
                mutableState.update { it.copy(loading = false, error = error.message ?: "The project could not be read.") }
                return
            }
            ?: run {
                mutableState.update { it.copy(loading = false, error = "The project no longer exists.") }
                return
            }
        mutableState.update {
            it.copy(
                loading = false,
                inventory = inventory,
                selection = it.selection.copy(
                    preset = PackageKind.HANDOVER,
                    handover = true,
                    workflowIds = inventory.workflows.mapTo(mutableSetOf()) { w -> w.id },
                    dashboardIds = inventory.dashboards.mapTo(mutableSetOf()) { d -> d.id },
                    includeDocument = inventory.document.isNotBlank(),
                    displayName = inventory.projectName,
                ),
            )
        }
    }

    fun setDisplayName(name: String) = select { it.copy(displayName = name) }

    fun setIncludeInputFiles(on: Boolean) = select { it.copy(includeInputFiles = on, includeExternalFiles = on) }

    fun setIncludeData(on: Boolean) = select { it.copy(includeData = on) }

    fun setIncludeRunHistory(on: Boolean) = select { it.copy(includeRunHistory = on) }

    private fun select(change: (ExportSelection) -> ExportSelection) {
        mutableState.update { if (it.isBusy || it.result != null) it else it.copy(selection = change(it.selection), error = null) }
    }

    /** Writes the package to [target]; the stage being worked on shows while it runs. */
    fun export(target: File) {
        val current = state.value
        val inventory = current.inventory ?: return
        if (!current.isNothingToReview) return
        val selection = current.selection
        mutableState.update { it.copy(busyStage = "Reading the project…", error = null) }
        scope.launch {
            val outcome = runCatching {
                exporter.exportProject(
                    projectId = inventory.projectId,
                    target = target,
                    displayName = selection.displayName,
                    handover = selection.handover,
                    onStage = { stage -> mutableState.update { it.copy(busyStage = stage) } },
                    includeInputFiles = selection.includeInputFiles,
                    includeData = selection.includeData,
                    includeRunHistory = selection.includeRunHistory,
                )
            }.getOrElse { ExportOutcome.Failed("write", it.message ?: "The package could not be written.") }
            mutableState.update {
                when (outcome) {
                    is ExportOutcome.Written -> it.copy(busyStage = null, result = outcome)
                    is ExportOutcome.Failed -> it.copy(busyStage = null, error = outcome.reason)
                }
            }
        }
    }
}
