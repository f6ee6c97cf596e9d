/*
 * Decides which worker item statuses pass a chosen filter: each constant carries its display
 * label, and matches tests one status against the constant it is called on.
 */
package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.domain.models.builder.WorkerItemStatus

/**
 * Filters over [WorkerItemStatus]. [OTHER] collects the statuses that
 * the narrower filters leave out.
 */
enum class StatusFilter(val label: String) {
    ALL("All"),
    FAILED("Failed"),
    SUCCEEDED("Succeeded"),
    RUNNING("Running"),
    OTHER("Other");

    fun matches(status: WorkerItemStatus): Boolean = when (this) {
        ALL -> true
        FAILED -> status == WorkerItemStatus.FAILED
        // A REUSED item counts as succeeded, so it shows under this filter too.
        SUCCEEDED -> status == WorkerItemStatus.SUCCEEDED || status == WorkerItemStatus.REUSED
        RUNNING -> status == WorkerItemStatus.RUNNING || status == WorkerItemStatus.FINGERPRINTING
        OTHER -> status == WorkerItemStatus.CANCELLED
                || status == WorkerItemStatus.NOT_RUN
                || status == WorkerItemStatus.INTERRUPTED
                || status == WorkerItemStatus.PENDING
    }
}
