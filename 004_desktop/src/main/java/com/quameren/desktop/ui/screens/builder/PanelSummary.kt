package com.quameren.desktop.ui.screens.builder

/**
 * The owner-reset target of the Project DB panel: the selected table and its owner (null when
 * nothing can be reset) and the store revisions the reset is checked against.
 */
data class PanelSummary(
    val table: String?,
    val owner: String?,
    val dataRevision: Long,
    val schemaRevision: Long,
)
