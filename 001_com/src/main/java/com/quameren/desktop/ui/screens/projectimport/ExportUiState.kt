package com.quameren.desktop.ui.screens.projectimport

import com.quameren.desktop.domain.projectpackage.ExportInventory
import com.quameren.desktop.domain.projectpackage.ExportOutcome
import com.quameren.desktop.domain.projectpackage.ExportSelection

/** Immutable state of the export screen; all derived values are computed. */
data class ExportUiState(
    val loading: Boolean = true,
    val inventory: ExportInventory? = null,
    val selection: ExportSelection = ExportSelection(),
    /** Non-null stage label while busy. */
    val busyStage: String? = null,
    val error: String? = null,
    val result: ExportOutcome.Written? = null,
    val documentEditorOpen: Boolean = false,
) {
    /**
     * Loading counts as busy even while no stage label is set.
     */
    val isBusy: Boolean get() = loading || busyStage != null

    /** Null until an inventory exists. */
    val summary: ExportSummary?
        get() = inventory?.let { ExportFormatter.summarize(it, selection) }

    /**
     * Needs idle, no written result, an existing inventory with no blockers, and a non-empty
     * selection. A null summary makes this false.
     */
    val isNothingToReview: Boolean
        get() = !isBusy && result == null &&
            summary?.blockers?.isEmpty() == true && !selection.isEmptySelection
}
