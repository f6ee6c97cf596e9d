/*
 * Pairs an iterated port label with item counts, which may be null.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.WorkerItemCounts

data class CanvasWorkerItemizationUiModel(
    val iteratedPortLabel: String,
    val counts: WorkerItemCounts?,
)
