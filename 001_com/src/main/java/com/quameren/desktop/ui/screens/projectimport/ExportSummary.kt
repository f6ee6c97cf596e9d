/*
 * Holds one export's counts and turns them into text: a single summary line built from the nonzero
 * counts, and an optional warning listing entries not checked for keys. The two texts are getters,
 * so each read rebuilds its string from the stored fields.
 */
package com.quameren.desktop.ui.screens.projectimport

/**
 * Read-only explainer model, built from the inventory plus the selection.
 */
data class ExportSummary(
    private val workflows: Int,
    private val bundledWorkers: Int,
    private val catalogWorkers: Int,
    private val dashboards: Int,
    private val files: Int,
    private val fileBytes: Long,
    private val rows: Long,
    private val reviewValues: Int,
    private val strippedKeys: Int,
    private val keptCredentialLooking: Int,
    private val schedules: Int,
    val notes: List<String>,
    val blockers: List<String>,
    private val unscanned: List<String>,
) {
    /**
     * Each count adds a part only when it is above zero, so with every count at zero the line is
     * just "known credential fields removed".
     */
    val summaryLine: String
        get() {
            val parts = mutableListOf<String>()
            if (workflows > 0) parts += ExportFormatter.countLabel(workflows, "workflow")
            if (bundledWorkers > 0) {
                parts += ExportFormatter.countLabelPlain(bundledWorkers, "worker") +
                    " code (runs on the recipient's computer)"
            }
            if (catalogWorkers > 0) {
                parts += ExportFormatter.countLabel(catalogWorkers, "Marketplace worker") +
                    " (downloaded on import)"
            }
            if (dashboards > 0) parts += ExportFormatter.countLabel(dashboards, "dashboard")
            if (files > 0) {
                parts += ExportFormatter.countLabel(files, "input file") +
                    " (" + ExportFormatter.formatBytes(fileBytes) + ")"
            }
            // "%,d" groups digits with the locale's separator, so 12345 rows shows as "12,345"
            // under an English locale.
            if (rows > 0) parts += "${"%,d".format(rows)} rows that may include personal data"
            if (schedules > 0) {
                parts += ExportFormatter.countLabel(schedules, "schedule") + " (arrive switched off)"
            }
            // The credential part is the one part always added, so the summary line is never
            // empty.
            parts += if (strippedKeys > 0) "$strippedKeys credential fields removed"
            else "known credential fields removed"
            if (keptCredentialLooking > 0) {
                parts += ExportFormatter.countLabel(keptCredentialLooking, "value") +
                    " kept that look like credentials"
            }
            // Parts keep the order they were added and are joined with a middle dot.
            return parts.joinToString(" · ")
        }

    /** Warning naming the entries that were not checked for keys, or null if there are none. */
    val unscannedWarning: String?
        get() = unscanned
            .takeIf { it.isNotEmpty() }
            ?.let { "Not checked for keys: ${it.joinToString(", ")}. Open them if in doubt." }
}
