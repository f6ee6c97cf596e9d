package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.quameren.desktop.domain.models.builder.WorkerItemRunState

// One row per worker item, each wired to the folder and log callbacks.
internal fun LazyListScope.workerItemRows(
    items: List<WorkerItemRunState>,
    onOpenFolder: (WorkerItemRunState) -> Unit,
    onShowLogs: (WorkerItemRunState) -> Unit,
) {
    // With no key given, rows are matched by position, so reordering the list moves row state by
    // index.
    items(items) { item ->
        ItemsRow(item, onOpenFolder, onShowLogs)
    }
}
