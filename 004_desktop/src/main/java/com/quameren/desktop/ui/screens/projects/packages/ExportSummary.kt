/*
 * Turns counts and message lists about an export bundle into user-facing text. summaryLine skips
 * zero counts, adds its parts in a fixed order and joins them with a middle dot, while
 * unscannedWarning yields null for an empty unscanned list.
 */
package com.quameren.desktop.ui.screens.projects.packages

data class ExportSummary(
    val workflows: Int,
    val bundledWorkers: Int,
    val catalogWorkers: Int,
    val dashboards: Int,
    val files: Int,
    val fileBytes: Long,
    val rows: Long,
    val reviewValues: Int,
    val strippedKeys: Int,
    val keptCredentialLooking: Int,
    val schedules: Int,
    val notes: List<String>,
    val blockers: List<String>,
    val unscanned: List<String>,
) {
    /** One plain line describing the bundle. */
    fun summaryLine(): String {
        // The order of the adds below is the order the parts appear in the line.
        val parts = mutableListOf<String>()
        if (workflows > 0) parts.add(pluralize(workflows, "workflow"))
        if (bundledWorkers > 0) {
            parts.add("${pluralizePossessive(bundledWorkers, "worker")} code (runs on the recipient's computer)")
        }
        if (catalogWorkers > 0) parts.add("${pluralize(catalogWorkers, "Marketplace worker")} (downloaded on import)")
        if (dashboards > 0) parts.add(pluralize(dashboards, "dashboard"))
        if (files > 0) parts.add("${pluralize(files, "input file")} (${formatSize(fileBytes)})")
        // The "%,d" pattern groups digits by the default locale, so 1234567 rows shows as
        // "1,234,567" in an English locale.
        if (rows > 0) parts.add("${"%,d".format(rows)} rows that may include personal data")
        if (schedules > 0) parts.add("${pluralize(schedules, "schedule")} (arrive switched off)")
        // The keys part is added unconditionally, so the line is never empty; strippedKeys = 2
        // gives "0 keys (2 removed; the recipient enters their own)".
        parts.add(if (strippedKeys > 0) "0 keys ($strippedKeys removed; the recipient enters their own)" else "0 keys")
        if (keptCredentialLooking > 0) parts.add("${pluralize(keptCredentialLooking, "value")} kept that look like credentials")
        return parts.joinToString(" · ")
    }

    /** Warning text listing the inputs that were not checked for keys; null when there are none. */
    fun unscannedWarning(): String? = unscanned
        .takeIf { it.isNotEmpty() }
        ?.let {
            "Not checked for keys: ${it.joinToString(", ")}. Open them if in doubt."
        }
}
