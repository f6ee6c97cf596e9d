package com.quameren.desktop.domain.projectpackage

/**
 * What the user selected in the wizard. The [preset] is a [PackageKind]; the
 * individual toggles are held alongside it.
 */
data class ExportSelection(
    val preset: PackageKind = PackageKind.HANDOVER,
    val workflowIds: Set<String> = emptySet(),
    val includeDocument: Boolean = true,
    /** Full document content to pack instead of the live document; null means
     *  current content. */
    val documentOverride: String? = null,
    val dashboardIds: Set<String> = emptySet(),
    val includeInputFiles: Boolean = true,
    val includeExternalFiles: Boolean = true,
    /** Default false: shared packages never carry data unless expressly chosen. */
    val includeData: Boolean = false,
    val includeAutomations: Boolean = true,
    /** Row-level blanking requests. */
    val blankedRows: Set<BlankedRow> = emptySet(),
    /** Override for the suspicious-name gate. */
    val keepSuspiciousNames: Boolean = false,

    /** Form fields authored in the wizard. */
    val displayName: String = "",
    val description: String = "",

    /** Optional author README. */
    val readme: String? = null,
    /** Explicit handover context. */
    val handover: Boolean = false,
    /** Per-workflow run-history excerpt. */
    val includeRunHistory: Boolean = false,
) {
    /** True when no workflow, document, dashboard or data is chosen. */
    val isEmptySelection: Boolean
        get() = workflowIds.isEmpty() && !includeDocument && dashboardIds.isEmpty() && !includeData

    /**
     * Reads only [preset]: [handover] and the other toggles never change it. The default preset is
     * HANDOVER, so a default selection is never a template. A template preset keeps the other
     * toggles, including [includeData], as set.
     */
    val isTemplate: Boolean get() = preset == PackageKind.TEMPLATE
}
