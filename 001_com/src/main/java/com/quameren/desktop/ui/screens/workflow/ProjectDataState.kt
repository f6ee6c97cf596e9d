/*
 * Holds every field the Project DB screen renders, from table lists and the selected table's page,
 * schema and change history to errors, busy messages and reset previews. Because the class is a
 * data class, each update is a copy with changed fields. The getters below derive their values
 * from those fields and from the summary.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.datastore.ChangeRecord
import com.quameren.desktop.datastore.ProjectDataPage
import com.quameren.desktop.datastore.ProjectDataSummary
import com.quameren.desktop.datastore.ResetPreview
import com.quameren.desktop.datastore.ResultSizeTier
import com.quameren.desktop.datastore.SchemaInfo
import com.quameren.desktop.datastore.TableInfo

/**
 * All Project DB screen state in one immutable value.
 */
data class ProjectDataState(
    val loading: Boolean = false,
    val summary: ProjectDataSummary = ProjectDataSummary.empty(),
    val tablesByOwner: Map<String, List<TableInfo>> = emptyMap(),
    val platformTables: List<TableInfo> = emptyList(),
    val showPlatformTables: Boolean = false,
    /** Null = show all owners. */
    val ownerFilter: String? = null,
    val selectedTable: String? = null,
    val selectedTab: TableView = TableView.ROWS,
    val page: ProjectDataPage? = null,
    val pageLoading: Boolean = false,
    val schema: SchemaInfo? = null,
    val changes: List<ChangeRecord> = emptyList(),
    /** Null until computed. */
    val rowCount: Long? = null,
    val rowCountLoading: Boolean = false,
    val error: String? = null,
    /** The listed recovery actions for [error]. */
    val errorActions: List<String> = emptyList(),
    val busyMessage: String? = null,
    val lastReceiptMessage: String? = null,
    val changeEvidence: Map<Long, ProjectDataRunEvidence> = emptyMap(),
    val recentWorkflows: List<WorkflowEvidence> = emptyList(),
    val resetPreview: ResetPreview? = null,
    val resetPreviewLoading: Boolean = false,
    val completedOperations: Long = 0,
) {
    /** Tables grouped by owner, limited to [ownerFilter] when one is set. */
    val filteredTablesByOwner: Map<String, List<TableInfo>>
        get() {
            // A null filter returns the stored map itself. Otherwise at most one owner survives:
            // with owners billing and auth and filter billing, only billing remains, and a filter
            // naming no owner gives an empty map.
            val filter = ownerFilter ?: return tablesByOwner
            return tablesByOwner.filterKeys { it == filter }
        }

    /**
     * These three getters read straight from summary, so their values change only when a new
     * summary is copied in.
     */
    val isSummaryReady: Boolean get() = summary.isReady

    val summaryDetail: ResultSizeTier get() = summary.sizeTier

    val hasSummaryTarget: Boolean get() = summary.target != null
}
