package com.quameren.desktop.domain.projectpackage

/**
 * A preview of what merging an imported project would do.
 *
 * @property tables per-table previews.
 * @property workflowNameClashes workflow names that clash.
 * @property dashboardIdClashes dashboard ids that clash.
 * @property dashboardSlotsLeft how many dashboard slots remain.
 */
data class MergePreview(
    val tables: List<MergeTable>,
    val workflowNameClashes: List<String>,
    val dashboardIdClashes: List<String>,
    val dashboardSlotsLeft: Int,
)
