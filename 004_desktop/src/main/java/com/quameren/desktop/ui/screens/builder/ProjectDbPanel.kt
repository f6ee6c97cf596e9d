/*
 * Drives the Project DB panel through one MutableStateFlow of ProjectDataState, exposed read-only
 * as state, that every method changes with copy-based updates. Each operation reads the store file
 * from fileProvider when it is called and returns without doing anything if there is none;
 * otherwise it launches a coroutine on the injected scope. load lists tables and then reloads the
 * view of the selection that survives. selectTable, setMode and paging all go through loadView or
 * runAction, which share panelJob, so the newest view request cancels the older one. Failures end
 * in reportError, and most successful reads bump readId.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.datastore.ChangeRecord
import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.DatastorePage
import com.quameren.desktop.datastore.DatastorePageCursor
import com.quameren.desktop.datastore.DatastoreTableSchema
import com.quameren.desktop.datastore.ErrorCode
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.datastore.SqlIdentifiers
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Project DB panel controller owned by the shell.
 *
 * Lists the tables of the attached Project DB, shows rows, schema or changes of the selected one,
 * and runs backups, exports, integrity checks and owner resets.
 */
class ProjectDbPanel(
    private val scope: CoroutineScope,
    private val repository: ProjectDbStore,
    /** Read at every operation rather than captured. */
    private val fileProvider: () -> File?,
    private val evidenceLookup: (String, String) -> ProjectRunEvidence?,
) {

    /** Resolves run evidence for [runs] off the UI thread, keyed by run id. */
    suspend fun loadEvidence(runs: List<ChangeRecord>): Map<Long, ProjectDataRunEvidence> =
        withContext(Dispatchers.IO) { evidenceOf(runs) }

    /**
     * Sorts newest first, then looks up evidence by workflowId and runId. Records missing either
     * id, or with no lookup result, are dropped, and lookup exceptions propagate to the caller.
     * toMap keeps the last pair for a repeated journalId, which after the descending sort is the
     * older record.
     */
    private fun evidenceOf(runs: List<ChangeRecord>): Map<Long, ProjectDataRunEvidence> {
        // Newest runs first.
        val sorted = runs.sortedByDescending { it.at }
        return sorted.mapNotNull { cr ->
            val folder = evidenceLookup(cr.workflowId ?: return@mapNotNull null, cr.runId ?: return@mapNotNull null) ?: return@mapNotNull null
            // workerInstanceId is the name used to locate a receipt. When it is null or no receipt
            // matches, the evidence keeps a null receipt.
            cr.journalId to ProjectDataRunEvidence(folder.runFolder, folder.workflowName).withWorkflowName(cr.workerInstanceId)
        }.toMap()
    }

    /**
     * Only failures that are not DatastoreException are logged; datastore errors go to state
     * alone.
     */
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * update applies each read-modify-copy atomically, so coroutines finishing at the same time do
     * not overwrite each other's fields.
     */
    private val mutableState = MutableStateFlow(ProjectDataState())
    val state: StateFlow<ProjectDataState> = mutableState.asStateFlow()

    /** Cancelled and replaced by every load, so a refresh supersedes an in‑flight one. */
    private var loadJob: Job? = null

    /**
     * Cancelled and replaced whenever the viewed subject changes: the selected table, the panel
     * mode, a refresh, or paging.
     */
    private var panelJob: Job? = null
    /**
     * Holds the running row-count query. selectTable cancels it because a count for the previous
     * table no longer applies.
     */
    private var countJob: Job? = null
    /**
     * Holds the running cell read. openCell replaces it and closeCell cancels it before clearing
     * openCell.
     */
    private var cellJob: Job? = null

    /**
     * Discover the attached Project DB. An uninitialized store is listed as having no tables
     * rather than reported as an error.
     */
    fun load() {
        // With no file, the state resets to a fresh ProjectDataState and no job starts.
        val path = fileProvider() ?: run { mutableState.value = ProjectDataState() ; return }
        loadJob?.cancel()
        loadJob = scope.launch {
            // Clears message and recovery so an earlier error is not shown beside the new listing.
            mutableState.update { it.copy(tablesLoading = true, message = null, recovery = emptyList()) }
            try {
                // The initialized flag of this summary decides whether any tables are listed. An
                // uninitialized store yields empty owner and platform lists.
                val summary = repository.deleteStore(path)
                val all = if (summary.initialized) repository.listEntries(path, true) else emptyList()
                // User tables are grouped by owner, and tables with a null owner fall under the ""
                // key. Platform tables are kept in a separate list.
                val user = all.filterNot { it.isPlatformTable }
                mutableState.update {
                    // The selection survives a refresh only while its table still exists.
                    val selected = it.selectedTable?.takeIf { name -> all.any { t -> t.name == name } }
                    // A surviving selection keeps its page, schema and row count until loadView
                    // replaces them. If "orders" is no longer listed, all three become null.
                    it.copy(
                        tablesLoading = false,
                        summary = summary,
                        tablesByOwner = user.groupBy { t -> t.owner.orEmpty() },
                        platformTables = all.filter { t -> t.isPlatformTable },
                        selectedTable = selected,
                        page = if (selected == null) null else it.page,
                        schema = if (selected == null) null else it.schema,
                        rowCount = if (selected == null) null else it.rowCount,
                    )
                }
                mutableState.update { it.copy(readId = it.readId + 1) }
                // The selection is read after the update, so only a table that still exists is
                // reloaded.
                mutableState.value.selectedTable?.let { loadView(it) }
            } catch (cause: Throwable) { reportError(cause) }
        }
    }

    /**
     * Only records the filter, and null is stored as is. Nothing is reloaded.
     */
    fun setFilter(owner: String?) {
        mutableState.update { it.copy(ownerFilter = owner) }
    }

    /** Shows or hides the platform (metadata) tables beside the worker tables. */
    fun setShowPlatformTables(show: Boolean) {
        mutableState.update { it.copy(showPlatformTables = show) }
    }

    /**
     * Only writes the loading flag; no job is started or cancelled.
     */
    fun setLoading(active: Boolean) {
        mutableState.update { it.copy(loading = active) }
    }

    /**
     * The old table's page, schema, changes and row count are cleared before loadView, so none of
     * it shows while the new table loads. changeEvidence and recentWorkflows stay until a CHANGES
     * load replaces them.
     */
    fun selectTable(table: String) {
        countJob?.cancel()
        mutableState.update {
            it.copy(
                selectedTable = table,
                page = null,
                schema = null,
                changes = emptyList(),
                rowCount = null,
                message = null,
            )
        }
        loadView(table)
    }

    /**
     * The mode must be stored first, because loadView reads the mode from state inside its
     * coroutine. Without a selection, only the mode changes.
     */
    fun setMode(mode: PanelMode) {
        mutableState.update { it.copy(mode = mode) }
        mutableState.value.selectedTable?.let { loadView(it) }
    }

    /**
     * Both functions page from the current page's cursor. They do nothing when there is no page or
     * the page has no cursor in that direction.
     */
    fun runPrimary() = runAction(DatastorePage::nextCursor)
    fun runSecondary() = runAction(DatastorePage::previousCursor)

    /** A deliberate query rather than part of every page load. */
    fun refreshRowCount() {
        val path = fileProvider() ?: return
        val table = mutableState.value.selectedTable ?: return
        countJob?.cancel()
        countJob = scope.launch {
            mutableState.update { it.copy(rowCountLoading = true) }
            try {
                val count = repository.countRows(path, table)
                mutableState.update {
                    // If the selection changed during the query, the count is discarded and only
                    // the loading flag is cleared. For example, select A, refresh, then select B:
                    // A's count never lands on B.
                    if (it.selectedTable != table) it.copy(rowCountLoading = false)
                    else it.copy(rowCount = count, rowCountLoading = false, readId = it.readId + 1)
                }
            } catch (cause: Throwable) {
                mutableState.update { it.copy(rowCountLoading = false) }
                reportError(cause)
            }
        }
    }

    fun dismissResetPreview() {
        mutableState.update { it.copy(resetPreview = null, resetPreviewLoading = false) }
    }

    /**
     * Errors set message and recovery, while successes set receipt, so dismissing clears all three
     * together.
     */
    fun dismissMessage() {
        mutableState.update { it.copy(message = null, recovery = emptyList(), receipt = null) }
    }

    fun checkIntegrity() {
        val path = fileProvider() ?: return
        scope.launch {
            mutableState.update { it.copy(message = null, busy = "Checking Project DB…") }
            try {
                val result = repository.checkIntegrity(path, true)
                // A failed check sets the read-only message and RECOVERY_STEPS. A passed check
                // sets only the receipt.
                mutableState.update {
                    it.copy(
                        message = if (result.ok) null else "Project DB failed its integrity check and is now read-only. Nothing has been deleted or moved.",
                        recovery = if (result.ok) emptyList() else RECOVERY_STEPS,
                        busy = null,
                        receipt = if (result.ok) "Project DB passed its integrity check." else null,
                        readId = it.readId + 1,
                    )
                }
                // load is called from inside this coroutine and starts its own loadJob to relist
                // tables after the check.
                load()
            } catch (cause: Throwable) {
                mutableState.update { it.copy(busy = null) }
                reportError(cause)
            }
        }
    }

    fun backupDatabase(destination: File) {
        val path = fileProvider() ?: return
        scope.launch {
            mutableState.update { it.copy(message = null, busy = "Backing up Project DB…") }
            try {
                val receipt = repository.replaceStore(path, destination, "manual backup")
                mutableState.update {
                    // The receipt text shows the size, the destination path and the first 12
                    // characters of the sha256.
                    it.copy(
                        busy = null,
                        receipt = "Backed up ${receipt.sizeBytes} bytes to ${receipt.path} (integrity check passed, sha256 ${receipt.sha256.take(12)}…)",
                        readId = it.readId + 1,
                    )
                }
                load()
            } catch (cause: Throwable) {
                mutableState.update { it.copy(busy = null) }
                reportError(cause)
            }
        }
    }

    /** BLOB columns are only included when [includeBlobs] is set. */
    fun exportRows(
        destination: File,
        includeBlobs: Boolean = false,
    ) {
        val path = fileProvider() ?: return
        val table = mutableState.value.selectedTable ?: return
        scope.launch {
            mutableState.update { it.copy(message = null, busy = "Exporting $table…") }
            try {
                val receipt = repository.exportStore(path, table, destination, includeBlobs)
                // Omitted BLOB columns are appended only when there are any. For example,
                // ["payload", "thumb"] adds ". Omitted BLOB column(s): payload, thumb". Unlike
                // backup, export does not reload the table list.
                mutableState.update {
                    it.copy(
                        busy = null,
                        receipt = "Exported ${receipt.rowsWritten} row(s) to ${receipt.path} (sha256 ${receipt.sha256.take(12)}…)" +
                            if (receipt.blobColumnsOmitted.isEmpty()) "" else ". Omitted BLOB column(s): ${receipt.blobColumnsOmitted.joinToString()}",
                        readId = it.readId + 1,
                    )
                }
            } catch (cause: Throwable) {
                mutableState.update { it.copy(busy = null) }
                reportError(cause)
            }
        }
    }

    /**
     * Drops the tables owned by [owner], checked against the expected store revisions, and reloads
     * the panel afterwards.
     */
    fun resetSchema(
        owner: String,
        confirmation: String,
        expectedRow: Long,
        expectedCheckpoint: Long,
    ) {
        val path = fileProvider() ?: return
        scope.launch {
            mutableState.update { it.copy(message = null, busy = "Resetting schema owned by $owner…") }
            try {
                val result = repository.runTransaction(
                    path,
                    RunSource2.EngineSource,
                    owner,
                    expectedRow,
                    expectedCheckpoint,
                    true,
                    confirmation,
                )
                // The dropped tables may include the selected one, so the selection and its page,
                // schema and row count are cleared before load relists the store.
                mutableState.update {
                    it.copy(
                        selectedTable = null,
                        page = null,
                        schema = null,
                        rowCount = null,
                        busy = null,
                        receipt = "Dropped ${result.droppedTables.size} table(s) owned by $owner. " +
                            "A verified recovery snapshot is at ${result.recoverySnapshot.path}. " +
                            "The next run of $owner rebuilds its schema from worker source.",
                        readId = it.readId + 1,
                    )
                }
                load()
            } catch (cause: Throwable) {
                mutableState.update { it.copy(busy = null) }
                reportError(cause)
            }
        }
    }

    /** Loads the reset preview for the tables owned by [owner]. */
    fun repairProject(owner: String) {
        val path = fileProvider() ?: return
        scope.launch {
            // The previous preview is cleared first, so a stale preview never sits beside the
            // loading flag.
            mutableState.update { it.copy(message = null, resetPreview = null, resetPreviewLoading = true) }
            try {
                val preview = repository.repairStore(path, owner)
                mutableState.update { it.copy(resetPreview = preview, resetPreviewLoading = false, readId = it.readId + 1) }
            } catch (cause: Throwable) {
                // Only the preview loading flag is cleared here; reportError does not touch it.
                mutableState.update { it.copy(resetPreviewLoading = false) }
                reportError(cause)
            }
        }
    }

    /**
     * The selected table and its owner together with the store's current revisions. Table and
     * owner are null while no reset is available or nothing is selected.
     */
    fun resetTarget(): PanelSummary? {
        // Every path returns a PanelSummary carrying the summary's dataRevision and
        // schemaRevision. Only table and owner vary.
        val current = mutableState.value
        if (!current.resetAvailable) {
            return PanelSummary(null, null, current.summary.dataRevision, current.summary.schemaRevision)
        }
        val table = current.selectedTable
            ?: return PanelSummary(null, null, current.summary.dataRevision, current.summary.schemaRevision)
        // Only tablesByOwner is searched, which holds user tables alone, so a selected platform
        // table gives a null owner. For example, "orders" under "billing" gives
        // PanelSummary("orders", "billing", …).
        val owner = current.tablesByOwner.entries
            .firstOrNull { entry -> entry.value.any { it.name == table } }
            ?.key
        return PanelSummary(table, owner, current.summary.dataRevision, current.summary.schemaRevision)
    }

    /**
     * Opens the cell viewer on one value of [table]: up to [CELL_CHUNK] characters of [column] in
     * the row with [rowId], starting at the zero-based [offset].
     */
    fun openCell(table: String, column: String, rowId: Long, offset: Long) {
        val path = fileProvider() ?: return
        cellJob?.cancel()
        cellJob = scope.launch {
            try {
                val quoted = SqlIdentifiers.quoteIdentifier(column)
                // SQL substr is 1-based, so the zero-based offset is shifted by one. Offset 0
                // reads characters 1–4096, and offset 4096 reads 4097–8192. length returns the
                // full size of the value. Identifiers are quoted, and the values are bound as
                // parameters.
                val sql = "SELECT substr($quoted, ?, ?), length($quoted) FROM ${SqlIdentifiers.quoteIdentifier(table)} WHERE rowid = ?"
                val result = repository.queryMapped(path, RunSource2.EngineSource, true) { snapshot ->
                    snapshot.query(sql, listOf(offset + 1, CELL_CHUNK, rowId))
                }
                // If no row matches, the cell still opens, with null text and null length.
                val row = result.rows.firstOrNull()
                // The length becomes null unless the driver returns a Number.
                val cell = ProjectDbCell(table, column, rowId, offset, row?.get(0)?.toString(), (row?.get(1) as? Number)?.toLong())
                mutableState.update { it.copy(openCell = cell, readId = it.readId + 1) }
            } catch (cause: Throwable) {
                reportError(cause)
            }
        }
    }

    fun closeCell() {
        cellJob?.cancel()
        mutableState.update { it.copy(openCell = null) }
    }

    // ----- internals -----

    /** Loads rows, schema or changes of [table], depending on the current panel mode. */
    private fun loadView(table: String) {
        // Cancelling panelJob also cancels a pending page request from runAction, and the reverse
        // holds too.
        val path = fileProvider() ?: return
        panelJob?.cancel()
        panelJob = scope.launch {
            mutableState.update { it.copy(pageLoading = true, message = null) }
            try {
                // The mode is read when the coroutine runs, not when loadView is called.
                val loaded = when (mutableState.value.mode) {
                    PanelMode.ROWS -> Loaded(page = repository.scanRows(path, table, cursor = null, limit = LIMIT))
                    PanelMode.SCHEMA -> Loaded(page = null, schema = repository.tableSchema(path, table))
                    PanelMode.CHANGES -> {
                        val changes = repository.listChanges(path, table, LIMIT)
                        // The evidence lookups run on Dispatchers.IO.
                        val evidence = withContext(Dispatchers.IO) { evidenceFor(changes) }
                        Loaded(
                            changes = changes,
                            changeEvidence = evidence,
                            recentWorkflows = recentWorkflows(changes, evidence),
                        )
                    }
                }
                // Fields this mode did not load fall back to their current values. A SCHEMA load
                // leaves page untouched, and a CHANGES load keeps the old page and schema.
                mutableState.update {
                    it.copy(
                        page = loaded.page ?: it.page,
                        pageLoading = false,
                        schema = loaded.schema ?: it.schema,
                        changes = loaded.changes ?: it.changes,
                        changeEvidence = loaded.changeEvidence ?: it.changeEvidence,
                        recentWorkflows = loaded.recentWorkflows ?: it.recentWorkflows,
                        readId = it.readId + 1,
                    )
                }
            } catch (cause: Throwable) {
                mutableState.update { it.copy(pageLoading = false) }
                reportError(cause)
            }
        }
    }

    /**
     * The cursor comes from the page already in state. Without a file, a selection or a cursor,
     * nothing is cancelled or started.
     */
    private fun runAction(next: (DatastorePage) -> DatastorePageCursor?) {
        val path = fileProvider() ?: return
        val current = mutableState.value
        val table = current.selectedTable ?: return
        val cursor = current.page?.let(next) ?: return
        panelJob?.cancel()
        panelJob = scope.launch {
            mutableState.update { it.copy(pageLoading = true, message = null) }
            try {
                val page = repository.scanRows(path, table, cursor, LIMIT)
                mutableState.update { it.copy(page = page, pageLoading = false, readId = it.readId + 1) }
            } catch (cause: Throwable) {
                mutableState.update { it.copy(pageLoading = false) }
                // A stale cursor restarts the view from the first page.
                if ((cause as? DatastoreException)?.code == ErrorCode.PLAN_TOKEN_INVALID) {
                    // Reloading from the first page replaces the page that held the stale cursor.
                    loadView(table)
                } else {
                    reportError(cause)
                }
            }
        }
    }

    /** A cancelled operation is not reported as an error. */
    private fun reportError(cause: Throwable) {
        // On the JVM, coroutine job cancellation throws this same exception type, so cancelled
        // jobs end here silently.
        if (cause is CancellationException) return
        val datastoreError = cause as? DatastoreException
        if (datastoreError == null) {
            logger.warn(cause) { "Project DB panel operation failed" }
        }
        // The table and page loading flags and busy are cleared here. rowCountLoading and
        // resetPreviewLoading are cleared by their own callers. A null message falls back to a
        // generic text, and DatastoreException details become the recovery list.
        mutableState.update {
            it.copy(
                tablesLoading = false,
                pageLoading = false,
                busy = null,
                readId = it.readId + 1,
                message = cause.message ?: "Project DB could not be read.",
                recovery = datastoreError?.details ?: emptyList(),
            )
        }
    }

    /**
     * Change rows missing their workflow/run get no evidence instead of surfacing as an error.
     * A failed lookup is treated the same way.
     */
    private fun evidenceFor(changes: List<ChangeRecord>): Map<Long, ProjectRunEvidence> {
        // Results, including null ones, are cached per (workflowId, runId), so 50 changes from 2
        // runs cost 2 lookups and a failed run is not retried.
        val found = mutableMapOf<Pair<String, String>, ProjectRunEvidence?>()
        return buildMap {
            for (change in changes) {
                val workflowId = change.workflowId ?: continue
                val runId = change.runId ?: continue
                val evidence = found.getOrPut(workflowId to runId) {
                    try {
                        evidenceLookup(workflowId, runId)
                    } catch (_: Throwable) {
                        null
                    }
                }
                // Evidence is stored per journalId, so every change of the same run gets its own
                // entry.
                evidence?.let { put(change.journalId, it.withWorkflowName(change.workerInstanceId)) }
            }
        }
    }

    private fun recentWorkflows(
        changes: List<ChangeRecord>,
        evidence: Map<Long, ProjectRunEvidence>,
    ): List<RecentWorkflow> {
        // Changes without evidence are skipped before the duplicate check. A workflow whose newest
        // change has no evidence can still appear through an older change.
        val seen = mutableSetOf<String>()
        return changes
            .sortedByDescending { it.at }
            .mapNotNull { change ->
                val found = evidence[change.journalId] ?: return@mapNotNull null
                val workflowId = change.workflowId ?: return@mapNotNull null
                if (!seen.add(workflowId)) return@mapNotNull null
                // The display name falls back to workflowId, and a null runId becomes "". The list
                // is cut to the 8 newest distinct workflows.
                RecentWorkflow(workflowId, found.workflowName ?: workflowId, change.runId.orEmpty(), found.runFolder, change.at)
            }
            .take(MAX_RECENT_WORKFLOWS)
    }

    /**
     * A null field means this mode did not load it; loadView keeps the state's current value for
     * that field.
     */
    private data class Loaded(
        val page: DatastorePage? = null,
        val schema: DatastoreTableSchema? = null,
        val changes: List<ChangeRecord>? = null,
        val changeEvidence: Map<Long, ProjectRunEvidence>? = null,
        val recentWorkflows: List<RecentWorkflow>? = null,
    )

    companion object {
        /**
         * LIMIT is both the row page size and the maximum number of changes listed; CELL_CHUNK is
         * the number of characters per cell read.
         */
        private const val LIMIT = 50
        private const val MAX_RECENT_WORKFLOWS = 8
        private const val CELL_CHUNK = 4096

        /**
         * Manual recovery for an integrity failure. These are instructions, not actions — nothing
         * here deletes or moves anything.
         */
        val RECOVERY_STEPS: List<String> = listOf(
            "Quit Ipek so every connection to this store is closed.",
            "Rename datastore.db and its -wal/-shm sidecars to keep them.",
            "Copy a verified backup from .ipek/datastore-backups/ over datastore.db.",
            "Reopen the project — Ipek verifies it before allowing writes again.",
        )
    }
}
