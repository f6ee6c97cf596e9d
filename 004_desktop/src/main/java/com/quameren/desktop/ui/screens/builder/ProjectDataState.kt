/*
 * Immutable UI state for a project datastore panel, covering table listings grouped by owner, the
 * selected table's page, schema, changes and row count, plus status text and a reset preview.
 * Every field is a val with a default, so new states come from copy().
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.datastore.ChangeRecord
import com.quameren.desktop.datastore.DatastoreOwnerResetPreview
import com.quameren.desktop.datastore.DatastorePage
import com.quameren.desktop.datastore.DatastoreSummary
import com.quameren.desktop.datastore.DatastoreTableInfo
import com.quameren.desktop.datastore.DatastoreTableSchema
import com.quameren.desktop.datastore.SizeTier

data class ProjectDataState(
    val loading: Boolean = false,
    val tablesLoading: Boolean = false,
    val summary: DatastoreSummary = DatastoreSummary.empty(),
    val tablesByOwner: Map<String, List<DatastoreTableInfo>> = emptyMap(),
    val platformTables: List<DatastoreTableInfo> = emptyList(),
    val showPlatformTables: Boolean = false,
    val ownerFilter: String? = null,
    val selectedTable: String? = null,
    val mode: PanelMode = PanelMode.ROWS,
    val page: DatastorePage? = null,
    val pageLoading: Boolean = false,
    val schema: DatastoreTableSchema? = null,
    val changes: List<ChangeRecord> = emptyList(),
    val rowCount: Long? = null,
    val rowCountLoading: Boolean = false,
    val message: String? = null,
    val recovery: List<String> = emptyList(),
    val busy: String? = null,
    val receipt: String? = null,
    val changeEvidence: Map<Long, ProjectRunEvidence> = emptyMap(),
    val recentWorkflows: List<RecentWorkflow> = emptyList(),
    val resetPreview: DatastoreOwnerResetPreview? = null,
    val resetPreviewLoading: Boolean = false,
    val readId: Long = 0L,
    val openCell: ProjectDbCell? = null,
) {
    /**
     * These getters recompute from summary on each access, so they always match the current
     * summary with no separate update.
     */
    val resetAvailable: Boolean get() = summary.initialized
    val summaryDetail: SizeTier get() = summary.capacityState
    val hasSummaryItem: Boolean get() = summary.readOnlyReason != null

    val filteredTablesByOwner: Map<String, List<DatastoreTableInfo>>
        get() {
            // A null ownerFilter returns tablesByOwner itself; otherwise only the key equal to the
            // filter survives, e.g. filter "a" over keys a and b keeps just a, and an unmatched
            // filter gives an empty map.
            val filter = ownerFilter ?: return tablesByOwner
            return tablesByOwner.filterKeys { it == filter }
        }
}
