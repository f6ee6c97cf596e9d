/*
 * Turns an export inventory and the user's selection into an ExportSummary. It filters workflows,
 * workers and dashboards down to what was picked, then gathers their files, data rows and
 * credential-like names. From those same filtered lists it derives blocker messages, informational
 * notes and a readable list of package parts, so the counts and the texts agree. The helpers at
 * the end format counts and byte sizes for display.
 */
package com.quameren.desktop.ui.screens.projects.packages

import com.quameren.desktop.domain.projectpackage.ExportInventory
import com.quameren.desktop.domain.projectpackage.ExportKind
import com.quameren.desktop.domain.projectpackage.ExportSelection

/** Builds the export summary for the given inventory and selection. */
fun summarize(inventory: ExportInventory, selection: ExportSelection): ExportSummary {
    // --- materialize the selection -----------------------------------------------
    val workflows = inventory.workflows.filter { it.id in selection.workflowIds }
    // A worker is kept when any one of its workflows is selected, even if its other workflows are
    // not.
    val workers = inventory.workers.filter { w -> w.workflowIds.any { it in selection.workflowIds } }
    val dashboards = inventory.dashboards.filter { it.id in selection.dashboardIds }

    // Files are de-duplicated by path, so a file shared by two workflows, or listed as both output
    // and run file, counts once; the first occurrence's count and bytes are the ones summed.
    val files = workflows.flatMap { w ->
        (if (selection.includeInputFiles) w.outputFiles + w.runFiles else emptyList()) +
            (if (selection.includeExternalFiles) w.externalFiles else emptyList())
    }.distinctBy { it.path }
    // Rows are summed over every data table in the inventory, regardless of which workflows are
    // selected; with includeData off the total is 0 and no rows part is listed.
    val dataRows = if (selection.includeData) inventory.dataTables.sumOf { it.rows } else 0L
    // Credential-like names are only kept for non-template exports.
    val keepCredentials = selection.keepSuspiciousNames && selection.preset != ExportKind.TEMPLATE
    // Dashboard entries are labelled "name · file" so each message points back to its dashboard.
    val suspicious =
        workflows.flatMap { it.credentialKeys } +
            dashboards.flatMap { db -> db.inputFiles.map { "${db.name} · $it" } }

    // --- blockers and notes ------------------------------------------------------
    val blockers = buildList {
        workflows.forEach { w -> w.blockers.forEach { add("${w.name}: $it") } }
        workers.flatMap { it.blockedNames(selection.workflowIds) }.forEach { add(it) }
        dashboards.forEach { db ->
            db.issue?.let { add("Dashboard '${db.name}': $it") }
        }
        // Only templates turn suspicious names into blockers; for other presets they affect just
        // the stripped and credentialKeys counts.
        if (selection.preset == ExportKind.TEMPLATE) {
            suspicious.forEach {
                add("$it looks like a credential. Templates cannot guess: mark it as a password field or rename it.")
            }
        }
        if (selection.isEmptySelection) add("Choose at least one thing to export.")
    }

    // Example: workflows with 3 and 2 items, one dashboard with 4 rows and 2 suspicious names give
    // 11 when credentials are dropped and 9 when they are kept.
    val stripped = workflows.sumOf { it.itemCount } +
        dashboards.sumOf { it.rowCount } +
        if (keepCredentials) 0 else suspicious.size

    // A row matching both a selected workflow and a selected dashboard is still counted once.
    val reviewCount = inventory.reviewRows.count { r ->
        val workflowKey = r.target.workflowKey
        val dashboardId = r.target.dashboardId
        (workflowKey != null && workflows.any { it.reviewKey == workflowKey }) ||
            (dashboardId != null && dashboardId in selection.dashboardIds)
    }

    val notes = buildList {
        workflows.forEach { w -> w.notes.forEach { add("${w.name}: $it") } }
        workflows.forEach { w ->
            // Pinned outputs are not exported when runs are left out.
            if (w.pinnedOutputs > 0 && !selection.includeInputFiles) {
                add("${w.name}: ${w.pinnedOutputs} pinned output(s) dropped; runs are not exported.")
            }
            // Files from outside the project are dropped unless explicitly included.
            if (w.externalFiles.isNotEmpty() && !selection.includeExternalFiles) {
                add(
                    "${w.name}: ${w.externalFiles.size} file(s) from outside the project or its run " +
                        "folders dropped; the recipient chooses their own.",
                )
            }
        }
        dashboards.forEach { db ->
            val offPackage = db.workflowIds.filter { it !in selection.workflowIds }
            offPackage.forEach { id ->
                val name = inventory.workflows.find { it.id == id }?.name ?: id
                add("Dashboard '${db.name}' runs workflow '$name', which is not selected.")
            }
        }
        // A run in progress means the DB snapshot may predate its outputs.
        if (inventory.runningWorkflowIds.any { it in selection.workflowIds }) {
            add("A workflow is running; the Project DB snapshot may predate its outputs.")
        }
        addAll(inventory.notes)
    }

    val parts = buildList {
        if (selection.includeDocument) add("the Project document")
        // pluralize gives "1 file" for one and "3 files" for three.
        if (files.isNotEmpty()) add(pluralize(files.sumOf { it.count }, "file"))
        // "%,d" groups digits by the default locale, e.g. 1234567 becomes "1,234,567 rows" in
        // English.
        if (dataRows > 0) add("${"%,d".format(dataRows)} rows")
        val tracked = workers.count { it.bundled }
        // Two bundled workers read "2 workers' source"; one reads "1 worker's source".
        if (tracked > 0) add("${pluralizePossessive(tracked, "worker")} source")
    }

    return ExportSummary(
        workflowCount = workflows.size,
        workerCount = workers.count { it.bundled },
        linkedWorkerCount = workers.count { !it.bundled },
        dashboardCount = dashboards.size,
        fileCount = files.sumOf { it.count },
        fileBytes = files.sumOf { it.bytes },
        dataRows = dataRows,
        reviewEntries = reviewCount,
        strippedItems = stripped,
        credentialKeys = if (keepCredentials) suspicious.size else 0,
        scheduledAutomations = if (selection.includeAutomations) workflows.count { it.isScheduled } else 0,
        notes = notes,
        blockers = blockers,
        parts = parts,
    )
}

fun pluralize(n: Int, word: String) = "$n ${if (n == 1) word else word + "s"}"
fun pluralizePossessive(n: Int, word: String) =
    if (n == 1) "1 $word's" else "$n ${word}s'"

/**
 * Thresholds use binary units: 1536 gives "1.5 KB" and exactly 1048576 gives "1.0 MB"; the decimal
 * separator follows the default locale.
 */
fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
}
