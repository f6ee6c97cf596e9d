package com.quameren.desktop.ui.screens.projectimport

import com.quameren.desktop.domain.projectpackage.ExportInventory
import com.quameren.desktop.domain.projectpackage.ExportSelection
import com.quameren.desktop.domain.projectpackage.MarketplaceProjectListing

/** Counts, sizes and the summary the export dialog shows for an inventory and a selection. */
object ExportFormatter {
    /** "1 workflow", "2 workflows". */
    fun count(n: Int, word: String): String = "$n ${if (n == 1) word else word + "s"}"

    fun countLabel(n: Int, word: String): String = count(n, word)

    /** "1 worker's", "3 workers'". */
    fun countLabelPlain(n: Int, word: String): String = if (n == 1) "1 $word's" else "$n ${word}s'"

    /** Binary steps, so 1536 gives "1.5 KB". */
    fun bytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
        else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
    }

    fun formatBytes(bytes: Long): String = bytes(bytes)

    fun summarize(inventory: ExportInventory, selection: ExportSelection): ExportSummary {
        val workflows = inventory.workflows.filter { it.id in selection.workflowIds }
        val selectedIds = workflows.mapTo(mutableSetOf()) { it.id }
        val workers = inventory.workers.filter { worker -> worker.usedByWorkflowIds.any { it in selectedIds } }
        val dashboards = inventory.dashboards.filter { it.id in selection.dashboardIds }
        val files = if (selection.includeInputFiles) {
            workflows.flatMap { it.inProjectFiles + it.pinnedFiles + if (selection.includeExternalFiles) it.externalFiles else emptyList() }
                .distinctBy { it.packagePath }
        } else {
            emptyList()
        }
        val rows = if (selection.includeData) inventory.dataTables.sumOf { it.rows } else 0L
        val credentialLooking = workflows.flatMap { w -> w.credentialLooking.map { "${w.name} · $it" } } +
            dashboards.flatMap { d -> d.credentialLooking.map { "${d.title} · $it" } }
        val keepCredentialLooking = selection.keepSuspiciousNames && !selection.isTemplate
        val slugs = workflows.mapTo(mutableSetOf()) { it.slug }
        val blockers = buildList {
            workflows.forEach { w -> w.errors.forEach { add("${w.name}: $it") } }
            workers.forEach { worker -> worker.errorsForUsers(selectedIds).forEach { add(it) } }
            dashboards.forEach { d -> d.error?.let { add("Dashboard '${d.title}': $it") } }
            // The exporter refuses while a chosen workflow runs.
            if (inventory.runningWorkflowIds.any { it in selectedIds }) add("Stop the running workflows before exporting the project.")
            if (selection.isTemplate) {
                credentialLooking.forEach { add("$it looks like a credential. Templates cannot guess: mark it as a password field or rename it.") }
            }
            if (selection.isEmptySelection) add("Choose at least one thing to export.")
        }
        val notes = buildList {
            workflows.forEach { w -> w.warnings.forEach { add("${w.name}: $it") } }
            if (!selection.includeInputFiles) {
                workflows.filter { it.pinnedCount > 0 }.forEach { add("${it.name}: ${it.pinnedCount} pinned output(s) dropped; runs are not exported.") }
            }
            addAll(inventory.notes)
        }
        val unscanned = buildList {
            if (files.isNotEmpty()) add("input files")
            if (rows > 0 || (selection.includeData && inventory.dataBytes > 0)) add("the Project DB")
            if (selection.includeRunHistory && inventory.historyRuns > 0) add("run history")
        }
        return ExportSummary(
            workflows = workflows.size,
            bundledWorkers = workers.count { it.bundled },
            catalogWorkers = workers.count { !it.bundled },
            dashboards = dashboards.size,
            files = files.sumOf { it.fileCount },
            fileBytes = files.sumOf { it.bytes },
            rows = rows,
            reviewValues = inventory.reviewRows.count { it.key.workflowSlug in slugs || it.key.dashboardId in selection.dashboardIds },
            strippedKeys = workflows.sumOf { it.requiredCredentials } + dashboards.sumOf { it.secretCount } +
                if (keepCredentialLooking) 0 else credentialLooking.size,
            keptCredentialLooking = if (keepCredentialLooking) credentialLooking.size else 0,
            schedules = if (selection.includeAutomations) workflows.count { it.hasAutomation } else 0,
            notes = notes,
            blockers = blockers,
            unscanned = unscanned,
        )
    }
}

/** "1 workflow", "2 workflows", as the import dialog counts. */
internal fun pluralize(n: Int, word: String): String = ExportFormatter.count(n, word)

/** Sizes as the import dialog shows them. */
internal fun formatSize(bytes: Long): String = ExportFormatter.bytes(bytes)

/** One line under a Marketplace template: its version and what it brings. */
internal fun listingSummary(listing: MarketplaceProjectListing): String {
    val entry = listing.entry
    return buildList {
        add("v${entry.latestVersion}")
        add(pluralize(entry.workflowCount, "workflow"))
        if (entry.dashboardCount > 0) add(pluralize(entry.dashboardCount, "dashboard"))
        if (entry.workers.isNotEmpty()) add(pluralize(entry.workers.size, "worker"))
        if (entry.sampleFileCount > 0) add(pluralize(entry.sampleFileCount, "sample file"))
        if (entry.includesData) add("Project DB · ${formatSize(entry.dataBytes)}")
        if (entry.requiredCredentialCount > 0) add(pluralize(entry.requiredCredentialCount, "key") + " to enter")
    }.joinToString(" · ")
}
