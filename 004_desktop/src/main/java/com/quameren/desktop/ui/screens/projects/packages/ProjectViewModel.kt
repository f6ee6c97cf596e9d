/*
 * Holds the export builder's screen state in one flow and turns each user intent into a new copy
 * of it. loadProject reads an inventory through the PackageExporter and seeds the selection from
 * the Handover preset. Most later intents edit that selection. exportProject runs the write on the
 * given scope and streams stage labels into busyStage. After a "stale" failure it re-reads the
 * inventory and trims the selection to what still exists. applyKind and exportProject do nothing
 * until an inventory has been stored.
 */
package com.quameren.desktop.ui.screens.projects.packages

import com.quameren.desktop.domain.projectpackage.Dashboard
import com.quameren.desktop.domain.projectpackage.ExportKind
import com.quameren.desktop.domain.projectpackage.ExportResult
import com.quameren.desktop.domain.projectpackage.ExportSelection
import com.quameren.desktop.domain.projectpackage.PackageExporter
import com.quameren.desktop.domain.projectpackage.ReviewRowKey
import com.quameren.desktop.domain.projectpackage.ReviewedRow
import com.quameren.desktop.domain.projectpackage.WorkflowSource
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State + intents for the export builder. The selection lives here.
 */
class ProjectViewModel(
    private val repository: PackageExporter,
    private val scope: CoroutineScope,
) {
    /**
     * This is the only mutable state. Every intent replaces it with a copy, and update re-runs its
     * lambda if another coroutine wrote in between.
     */
    private val state = MutableStateFlow(ExportUiState())

    private val uiState = state.asStateFlow()

    fun getUiState(): StateFlow<ExportUiState> = uiState

    /** Reads the inventory and opens on the Handover preset. */
    fun loadProject(path: String) {
        // Replacing the whole state, rather than copying it, drops the previous inventory,
        // selection, result and error, so a newly opened project starts clean.
        state.value = ExportUiState(loading = true)
        scope.launch {
            try {
                val inventory = repository.readInventory(path)
                state.update {
                    it.copy(
                        loading = false,
                        inventory = inventory,
                        selection = repository.selectionFor(inventory, ExportKind.HANDOVER),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops the coroutine
                // instead of showing up as a read error.
                throw e
            } catch (error: Exception) {
                state.update {
                    it.copy(
                        loading = false,
                        error = error.message ?: "Lumari could not read this project.",
                    )
                }
            }
        }
    }

    /**
     * Applies a preset to the current selection. Choosing Template without a
     * document override opens the document editor.
     */
    fun applyKind(kind: ExportKind) {
        // With no inventory there is nothing to build a preset from, so the call is ignored.
        val inventory = state.value.inventory ?: return
        // The current selection goes to selectionFor along with the kind; that call decides what
        // carries over.
        state.update {
            it.copy(
                selection = repository.selectionFor(inventory, kind, it.selection),
                error = null,
            )
        }
        // This reads state.value after the update, so the check sees the new selection. The editor
        // opens only if it is closed and no override is set yet.
        if (kind == ExportKind.TEMPLATE && !state.value.documentEditorOpen &&
            state.value.selection.documentOverride == null
        ) {
            state.update { it.copy(documentEditorOpen = true) }
        }
    }

    /**
     * A direct selection change: becomes Custom unless the edit leaves the
     * selection equal. Also clears the error.
     */
    private fun update(transform: ExportSelection.() -> ExportSelection) {
        // Example: toggleTag("a", true) when "a" is already selected gives an equal selection, so
        // the preset stays. Adding a new tag changes the selection, and the preset becomes CUSTOM.
        state.update {
            val next = it.selection.transform()
            it.copy(
                selection = if (next == it.selection) next else
                    next.copy(preset = ExportKind.CUSTOM),
                error = null,
            )
        }
    }

    fun toggleTag(tag: String, on: Boolean) = update {
        copy(workflowIds = if (on) workflowIds + tag else workflowIds - tag)
    }

    fun setSelectAll(on: Boolean) = update {
        copy(
            workflowIds = if (on) {
                // This reads state.value from inside the update lambda. A missing inventory gives
                // an empty set.
                state.value.inventory?.workflows?.map { it.id }?.toSet().orEmpty()
            } else emptySet(),
        )
    }

    fun setReadOnly(on: Boolean) = update { copy(includeDocument = on) }

    fun toggleItem(item: String, on: Boolean) = update {
        copy(dashboardIds = if (on) dashboardIds + item else dashboardIds - item)
    }

    /**
     * Turning input files off also turns external files off. Turning them on leaves external files
     * as they were.
     */
    fun setEditable(on: Boolean) = update {
        copy(
            includeInputFiles = on,
            includeExternalFiles = on && includeExternalFiles,
        )
    }

    /**
     * Turning external files on also turns input files on. Turning them off leaves input files
     * unchanged.
     */
    fun setDirty(on: Boolean) = update {
        copy(includeInputFiles = includeInputFiles || on, includeExternalFiles = on)
    }

    fun setLocked(on: Boolean) = update { copy(includeData = on) }

    fun setHidden(on: Boolean) = update { copy(includeAutomations = on) }

    /**
     * This bypasses update, so the preset and error are kept. The readme is always off while the
     * preset is TEMPLATE.
     */
    fun setExportable(on: Boolean) = state.update {
        it.copy(selection = it.selection.copy(readme = on && it.selection.preset != ExportKind.TEMPLATE))
    }

    /** Adds [key] to or removes it from the blanked rows, keeping the preset. */
    fun toggleFilter(key: ReviewRowKey, on: Boolean) = state.update {
        // This goes straight to state.update, so the preset and error are left as they are.
        val rows = if (on) it.selection.blankedRows + key else it.selection.blankedRows - key
        it.copy(selection = it.selection.copy(blankedRows = rows))
    }

    /**
     * Sets [ExportSelection.blankedRows] to the keys of every review row of the
     * current inventory.
     */
    fun syncFilters() = state.update {
        // This replaces the blanked rows rather than merging into them. With no inventory, every
        // blanked row is cleared.
        val currentKeys = it.inventory?.reviewRows?.map(ReviewedRow::key)?.toSet().orEmpty()
        it.copy(selection = it.selection.copy(blankedRows = currentKeys))
    }

    fun setQuery(value: String) = state.update {
        it.copy(selection = it.selection.copy(displayName = value))
    }

    fun markReady() = state.update { it.copy(documentEditorOpen = true) }

    /**
     * A null title closes the editor and keeps any existing override. A non-null title is stored
     * as documentOverride.
     */
    fun setTitle(title: String?) = state.update {
        it.copy(
            selection = if (title != null) {
                it.selection.copy(documentOverride = title)
            } else {
                it.selection
            },
            documentEditorOpen = false,
        )
    }

    /**
     * Saves the package to [file], reporting progress through the busy stage.
     */
    fun exportProject(file: File) {
        // This snapshot is taken once, so the export uses this selection even if the user edits it
        // during the write.
        val current = state.value
        val inventory = current.inventory ?: return
        // The export runs only when needsUnscannedReview is true; otherwise the call returns and
        // the state is left unchanged.
        if (!current.needsUnscannedReview) return
        // busyStage is set before launching so the busy indicator shows immediately.
        state.update { it.copy(busyStage = "Preparing…", error = null) }
        scope.launch {
            val outcome = try {
                // The callback writes each stage label the exporter reports into busyStage.
                repository.exportPackage(
                    inventory = inventory,
                    selection = current.selection,
                    file = file,
                ) { stage -> state.update { it.copy(busyStage = stage) } }
            } catch (c: CancellationException) {
                throw c
            } catch (error: Exception) {
                // A thrown exception becomes a Failure at stage "write", so both paths share the
                // when below.
                ExportResult.Failure("write", error.message ?: "Export failed.")
            }
            // Both branches clear busyStage. Success stores the receipt; failure stores only the
            // message.
            when (outcome) {
                is ExportResult.ExportReceipt -> state.update {
                    it.copy(busyStage = null, result = outcome)
                }
                is ExportResult.Failure -> {
                    state.update { it.copy(busyStage = null, error = outcome.message) }
                    // Project changed underneath: reload the inventory and
                    // keep the selection that still applies.
                    if (outcome.stage == "stale") refreshProject(inventory.projectId)
                }
            }
        }
    }

    /** Re-reads the inventory after a stale-source abort, pruning the selection. */
    private suspend fun refreshProject(path: String) {
        // The selection as it was before the re-read.
        val selection = state.value.selection
        // If the re-read fails, it returns quietly, leaving the old inventory and the export's
        // error in place.
        val fresh = runCatching { repository.readInventory(path) }.getOrNull() ?: return
        val ids = fresh.workflows.map(WorkflowSource::id).toSet()
        val dashboardIds = fresh.dashboards.map(Dashboard::id).toSet()
        // The new selection is built from the snapshot taken before the re-read, so any edit made
        // in the meantime is overwritten. Example: workflowIds {a,b} with fresh workflows {b,c}
        // leaves {b}. The preset and flags carry over unchanged.
        state.update {
            // Keep only blanked rows whose keys are still present.
            val rowKeys = fresh.reviewRows.map(ReviewedRow::key).toSet()
            it.copy(
                inventory = fresh,
                selection = selection.copy(
                    workflowIds = selection.workflowIds intersect ids,
                    dashboardIds = selection.dashboardIds intersect dashboardIds,
                    blankedRows = selection.blankedRows intersect rowKeys,
                ),
            )
        }
    }
}
