/*
 * Refreshes the dashboard's run history once for each newly finished run of one project, across
 * successive snapshot lists. knownIds is a shared mutable holder, so the set of seen run request
 * ids lasts between emissions.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class WorkflowItemCollector(
    private val knownIds: Ref.ObjectRef<Set<String>>,
    private val projectId: String,
    private val session: DashboardSession
) : FlowCollector<List<CoordinatedRunSnapshot>> {
    // Refreshes the run history for matching runs whose ids were not known yet,
    // then stores the ids of all matching runs.
    suspend fun collectFiltered(list: List<CoordinatedRunSnapshot>) {
        val matching = list.filter { it.request.projectId == projectId && it.status.isFinished }
        val ids = matching.mapTo(java.util.LinkedHashSet<String>()) { it.request.runRequestId }
        for (snapshot in matching) {
            if (!knownIds.element.contains(snapshot.request.runRequestId)) {
                // Tracking uses runRequestId but the refresh uses runId. Example: with known {a}
                // and matching a and b, only b's runId is refreshed.
                session.refreshRunHistory(snapshot.runId)
            }
        }
        // The set is replaced, not merged, so an id missing from this list is forgotten and
        // refreshed again if it returns.
        knownIds.element = ids
    }

    override suspend fun emit(value: List<CoordinatedRunSnapshot>) {
        return this.collectFiltered(value)
    }
}
