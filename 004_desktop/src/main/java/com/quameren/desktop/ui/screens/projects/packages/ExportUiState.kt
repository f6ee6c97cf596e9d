package com.quameren.desktop.ui.screens.projects.packages

import com.quameren.desktop.domain.projectpackage.ExportInventory
import com.quameren.desktop.domain.projectpackage.ExportResult
import com.quameren.desktop.domain.projectpackage.ExportSelection

data class ExportUiState(
    val loading: Boolean = true,
    val inventory: ExportInventory? = null,
    val selection: ExportSelection = ExportSelection(),
    val busyStage: String? = null,
    val error: String? = null,
    val result: ExportResult.ExportReceipt? = null,
    val documentEditorOpen: Boolean = false,
) {
    val isBusy: Boolean
        get() = loading || busyStage != null

    /** Null until the inventory loads. */
    val buildSummary: ExportSummary?
        get() = inventory?.let { summarize(it, selection) }

    /** True when nothing is busy, no result is shown, the summary has no blockers and the selection is not empty. */
    val needsUnscannedReview: Boolean
        get() {
            // No review is asked for while loading or working, or once an export result is shown.
            if (isBusy || result != null) return false
            val summary = buildSummary ?: return false
            // Blockers come first: any blocker, or an empty selection, means no review is asked
            // for.
            return summary.blockers.isEmpty() && !selection.isEmptySelection
        }
}
