package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.datastore.ChangeRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectDbPanel {

    /** Resolves run evidence for [runs] off the UI thread, keyed by run id. */
    suspend fun loadEvidence(runs: List<ChangeRecord>): Map<Long, ProjectDataRunEvidence> =
        withContext(Dispatchers.IO) { evidenceOf(runs) }

    private fun evidenceOf(runs: List<ChangeRecord>): Map<Long, ProjectDataRunEvidence> {
        // Newest runs first.
        val sorted = runs.sortedByDescending { it.timestamp }
        // Runs with no run folder are dropped. toMap builds a LinkedHashMap, so iterating the
        // result keeps the newest-first order.
        return sorted.mapNotNull { cr ->
            val folder = cr.runFolder ?: return@mapNotNull null
            // The receipt stays null unless one is located for the workflow name.
            cr.id to ProjectDataRunEvidence(folder, cr.workflowName).withWorkflowName(cr.workflowName)
        }.toMap()
    }
}
