/*
 * Holds one export's choices as an immutable value: which workflows, dashboards, document and file
 * groups to include, which review rows to blank, and the package name, description and readme.
 */
package com.quameren.desktop.domain.projectpackage

data class ExportSelection(
    val preset: ExportKind = ExportKind.HANDOVER,
    val workflowIds: Set<String> = emptySet(),
    val includeDocument: Boolean = true,
    val documentOverride: String? = null,
    val dashboardIds: Set<String> = emptySet(),
    val includeInputFiles: Boolean = true,
    val includeExternalFiles: Boolean = true,
    val includeData: Boolean = false,
    val includeAutomations: Boolean = true,
    val blankedRows: Set<ReviewRowKey> = emptySet(),
    val keepSuspiciousNames: Boolean = false,
    val displayName: String = "",
    val description: String = "",
    val readme: String? = null
) {
    /**
     * Only the preset decides this; the other fields leave it unchanged.
     */
    val isTemplate: Boolean get() = preset == ExportKind.TEMPLATE

    // Empty-selection guard: no workflows, no document, no dashboards, no data export
    val isEmptySelection: Boolean
        get() = workflowIds.isEmpty() && !includeDocument && dashboardIds.isEmpty() && !includeData
}
