package com.quameren.desktop.domain.projectpackage

import kotlin.ranges.coerceIn

/**
 * Coarse progress report for a long-running import step. [fraction] is only available when a
 * positive [total] is known.
 */
data class ProjectImportProgress(
    val label: String,
    val completed: Int = 0,
    val total: Int? = null,
    val unit: String = "item",
    val detail: String? = null,
) {
    /**
     * Null when total is null or not positive; 3 of 4 gives 0.75, and 5 of 4 clamps to 1.
     */
    val fraction: Float?
        get() = total?.takeIf { it > 0 }?.let { max ->
            (completed.toFloat() / max.toFloat()).coerceIn(0f, 1f)
        }
}
