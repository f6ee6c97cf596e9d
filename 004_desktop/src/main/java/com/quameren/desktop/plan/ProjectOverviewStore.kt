/*
 * Detects changes to a project's workflows, worker plugins in use, dashboards, automation
 * schedules, recordings and datastore tables, and keeps them as pending activity for the user to
 * review. Each load fingerprints every tracked item and compares it with the snapshots stored in
 * the project database. It records created, updated, removed or deleted entries, then builds an
 * overview carrying an HMAC-signed review token that lists item versions. Applying that token
 * clears only entries whose versions still match. All database work runs on the IO dispatcher
 * under the project lease's write mutex, and changeVersion is incremented after changes so
 * observers can refresh.
 */
package com.quameren.desktop.plan

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.database.ProjectActivitySnapshot
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.database.SchemaQueries
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.sqlite.SQLiteConfig
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * When workerPluginPackageManager is null, no packages are listed, so no "worker" items are
 * tracked; timeProvider supplies the timestamps written for activity and reviews.
 */
class ProjectOverviewStore(
    private val projectStore: ProjectRepository,
    private val databaseManager: ProjectDatabaseManager,
    private val workerPluginPackageManager: WorkerPluginPackageManager? = null,
    private val timeProvider: () -> Long = System::currentTimeMillis,
) {
    /**
     * Monotonic counter that is only ever incremented, after details, pending activity or review
     * state changes.
     */
    private val mutableChangeVersion = MutableStateFlow(0L)
    val changeVersion: StateFlow<Long> = mutableChangeVersion.asStateFlow()
    private val json = Json { configureJson() }
    /**
     * The key is generated per instance and kept only in memory, so tokens verify only in the
     * store instance that issued them.
     */
    private val hmacKey = ByteArray(32).also { SecureRandom().nextBytes(it) }

    suspend fun loadOverview(): ProjectActivityState {
        // Packages are listed before the project database is locked.
        val packages = workerPluginPackageManager?.listPackages().orEmpty()
        return withProjectDatabase { root, driver, queries ->
            syncOverviewActivity(packages, root, driver, queries)
        }
    }

    /**
     * Reads stored state only and does no fingerprinting, so edits made since the last
     * loadOverview are not picked up.
     */
    suspend fun refreshOverview(): ProjectActivityState =
        withProjectDatabase { root, _, queries -> buildOverview(root, queries) }

    suspend fun setDetailsExpanded(expanded: Boolean): Long =
        withProjectDatabase { _, _, queries ->
            queries.upsertOverviewDetails()
            // Stores 1 or 0, matching the equals(1L) check in buildOverview.
            queries.updateOverviewDetails(if (expanded) 1L else 0L)
            // Yields the change version from before the increment.
            mutableChangeVersion.value++
        }

    /**
     * Returns how many pending entries were cleared; a malformed token throws before anything is
     * written.
     */
    suspend fun applyReview(token: String): Int =
        withProjectDatabase { root, driver, queries ->
            applyReviewToken(token, root, driver, queries)
        }

    /**
     * Validates only, throwing IllegalArgumentException for a bad token; the lock is still taken
     * because the current project root is needed for the key check.
     */
    suspend fun checkReviewToken(token: String) {
        withProjectDatabase { root, _, _ -> parseReviewToken(token, root) }
    }

    /**
     * The project is resolved again on every call, and the lease is closed by use after the
     * operation returns or throws. Running operation while holding writeMutex keeps reads and
     * writes from this store from interleaving.
     */
    private suspend fun <T> withProjectDatabase(
        operation: (File, SqlDriver, SchemaQueries) -> T,
    ): T = withContext(Dispatchers.IO) {
        val project = SessionHolder.resolveProject(projectStore)
            ?: throw IllegalStateException("Open a Brightfold project first.")
        databaseManager.acquireExisting(project).use { lease ->
            lease.writeMutex.withLock {
                operation(
                    lease.projectRoot,
                    lease.sqlDriver,
                    lease.database.schemaQueries,
                )
            }
        }
    }

    /**
     * Token length is counted in characters, not bytes. Decoding, signature and JSON failures all
     * become the same IllegalArgumentException, so a caller cannot tell which check failed. The
     * final check rejects tokens issued for a different project root.
     */
    private fun parseReviewToken(token: String, projectRoot: File): ReviewSnapshot {
        require(token.length in 1..MAX_REVIEW_TOKEN_BYTES) { "Invalid project change review token." }
        val parts = token.split(".")
        require(parts.size == 2) { "Invalid project change review token." }
        val snapshot = runCatching {
            val payloadBytes = Base64.getUrlDecoder().decode(parts[0])
            val signature = Base64.getUrlDecoder().decode(parts[1])
            // MessageDigest.isEqual compares in constant time, and the payload is checked before
            // any JSON is decoded.
            require(MessageDigest.isEqual(signature, computeHmac(payloadBytes)))
            json.decodeFromString(ReviewSnapshot.serializer(), payloadBytes.decodeToString())
        }.getOrElse { throw IllegalArgumentException("Invalid project change review token.") }
        require(snapshot.entries.size <= MAX_CHANGES) { "Invalid project change review token." }
        // For example, two entries for ("workflow", "w1") with versions 3 and 4 collapse into one
        // pair, so the sizes differ and the token is rejected.
        val uniqueEntries = snapshot.entries.map { entry -> entry.kind to entry.itemId }.toSet()
        require(uniqueEntries.size == snapshot.entries.size) { "Invalid project change review token." }
        require(snapshot.projectKey == projectKey(projectRoot)) { "Invalid project change review token." }
        return snapshot
    }

    /**
     * The state row can be absent, which leaves lastReviewedAt and detailsExpanded null. The token
     * covers only the first MAX_CHANGES items, so with 150 pending entries one review clears at
     * most 100 and the rest stay pending.
     */
    private fun buildOverview(projectRoot: File, queries: SchemaQueries): ProjectActivityState {
        val state = queries.selectOverviewState().executeAsOneOrNull()
        val items = queries.selectPendingActivity().executeAsList().map { row ->
            ProjectActivityItem(
                row.kind,
                row.itemId,
                row.title,
                row.action,
                row.firstChangedAt,
                row.lastChangedAt,
                row.version,
            )
        }
        // Versions are captured so that an item updated after the overview was built gets a newer
        // version and is not cleared by this token.
        val reviewPayload = ReviewSnapshot(
            projectKey = projectKey(projectRoot),
            entries = items.take(MAX_CHANGES).map { item ->
                ReviewEntry(item.kind, item.itemId, item.version)
            },
        )
        val payloadBytes = json.encodeToString(ReviewSnapshot.serializer(), reviewPayload).toByteArray()
        // Token format: base64url(payload) "." base64url(HMAC-SHA256(payload))
        val token = "${Base64.getUrlEncoder().withoutPadding().encodeToString(payloadBytes)}." +
            Base64.getUrlEncoder().withoutPadding().encodeToString(computeHmac(payloadBytes))
        return ProjectActivityState(
            items,
            state?.lastReviewedAt,
            state?.detailsExpanded?.equals(1L),
            token,
        )
    }

    private fun computeHmac(data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(hmacKey, "HmacSHA256")) }
            .doFinal(data)

    /**
     * SHA-256 of the canonical path, so moving or renaming the project directory invalidates
     * outstanding tokens.
     */
    private fun projectKey(projectRoot: File): String = digestText(projectRoot.canonicalPath)

    /**
     * On the first run, when activityInitialized is not 1, current snapshots are stored as a
     * baseline and the overview is marked initialized, with no pending activity written. Later
     * runs report each new key as created and each changed fingerprint as updated. Keys that have
     * disappeared are reported and their snapshots deleted.
     */
    private fun syncOverviewActivity(
        packages: List<IndexedWorkerPluginPackage>,
        projectRoot: File,
        driver: SqlDriver,
        queries: SchemaQueries,
    ): ProjectActivityState {
        val snapshots = collectChangeSnapshots(projectRoot, driver, packages)
        val previous = queries.selectActivitySnapshots().executeAsList()
            .associateBy { it.kind to it.itemId }
        val state = queries.selectOverviewState().executeAsOneOrNull()
        val shouldReport = state?.activityInitialized == 1L
        val now = timeProvider()
        queries.transaction {
            if (shouldReport) {
                snapshots.forEach { (key, current) ->
                    val prior = previous[key]
                    // A change to the title alone is not reported; the snapshot update below still
                    // records the new title.
                    if (prior == null || prior.fingerprint != current.fingerprint) {
                        writePendingActivity(
                            queries,
                            now,
                            current,
                            if (prior == null) "created" else "updated",
                        )
                    }
                }
                previous.forEach { (key, prior) ->
                    if (!snapshots.containsKey(key)) {
                        // A worker whose package is still listed but no longer referenced by any
                        // WorkerInstance is "removed"; a worker whose package is gone, or any
                        // other kind, is "deleted".
                        val action = if (
                            prior.kind == "worker" &&
                            packages.any { it.manifest.workerPluginId == prior.itemId }
                        ) {
                            "removed"
                        } else {
                            "deleted"
                        }
                        writePendingActivity(
                            queries,
                            now,
                            ProjectActivitySnapshot(prior.kind, prior.itemId, prior.title, prior.fingerprint),
                            action,
                        )
                        // Dropping the snapshot keeps the same disappearance from being reported
                        // again on the next load.
                        queries.deleteActivitySnapshot(prior.kind, prior.itemId)
                    }
                }
            }
            snapshots.values.forEach { current ->
                val prior = previous[current.kind to current.itemId]
                // Unchanged snapshots are not rewritten; a title-only difference still triggers an
                // upsert.
                if (prior == null || prior.fingerprint != current.fingerprint || prior.title != current.title) {
                    queries.upsertActivitySnapshot(
                        current.kind,
                        current.itemId,
                        current.title,
                        current.fingerprint,
                    )
                }
            }
            if (!shouldReport) {
                queries.initializeOverviewActivity()
                queries.updateOverviewActivityInitialized()
            }
        }
        // The version is bumped only after the transaction commits and only for reportable
        // changes: key sets that differ or a changed fingerprint. The first run and title-only
        // edits do not bump it.
        if (
            shouldReport &&
            (previous.keys != snapshots.keys ||
                snapshots.any { (key, current) -> previous[key]?.fingerprint != current.fingerprint })
        ) {
            mutableChangeVersion.value++
        }
        return buildOverview(projectRoot, queries)
    }

    /**
     * Each call raises the shared activity version and stamps the entry with the new value, so an
     * item reported twice gets a newer version and older tokens no longer match it. executeAsOne
     * needs the state row, which exists whenever reporting is enabled.
     */
    private fun writePendingActivity(
        queries: SchemaQueries,
        now: Long,
        snapshot: ProjectActivitySnapshot,
        action: String,
    ) {
        queries.incrementOverviewActivityVersion()
        val version = queries.selectOverviewState().executeAsOne().activityVersion
        queries.upsertPendingActivity(
            snapshot.kind,
            snapshot.itemId,
            snapshot.title,
            action,
            now,
            now,
        )
        queries.updatePendingActivity(
            snapshot.title,
            action,
            now,
            version,
            snapshot.kind,
            snapshot.itemId,
        )
    }

    /**
     * Entries that are no longer pending, or whose version has moved on, are skipped. For example,
     * a token holding w1 at version 5 clears nothing if w1 was updated since and is now at version
     * 7.
     */
    private fun applyReviewToken(
        token: String,
        projectRoot: File,
        driver: SqlDriver,
        queries: SchemaQueries,
    ): Int {
        val requested = parseReviewToken(token, projectRoot)
        val pending = queries.selectPendingActivity().executeAsList()
            .associateBy { it.kind to it.itemId }
        var reviewed = 0
        queries.transaction {
            requested.entries.forEach { entry ->
                val current = pending[entry.kind to entry.itemId]
                if (current?.version == entry.version) {
                    queries.deleteReviewedActivity(entry.kind, entry.itemId, entry.version)
                    reviewed++
                }
            }
            // The reviewed timestamp is written only when at least one entry was cleared.
            if (reviewed > 0) {
                queries.markOverviewReviewed()
                queries.updateOverviewReviewed(timeProvider())
            }
        }
        if (reviewed > 0) mutableChangeVersion.value++
        return reviewed
    }

    /**
     * Builds a map keyed by (kind, itemId). put hashes the raw fingerprint text and cuts the title
     * to MAX_TITLE_LENGTH characters, and a later put for the same key replaces the earlier one.
     */
    private fun collectChangeSnapshots(
        projectRoot: File,
        driver: SqlDriver,
        packages: List<IndexedWorkerPluginPackage>,
    ): Map<Pair<String, String>, ProjectActivitySnapshot> {
        val snapshots = mutableMapOf<Pair<String, String>, ProjectActivitySnapshot>()
        fun put(kind: String, itemId: String, title: String, fingerprint: String) {
            snapshots[kind to itemId] = ProjectActivitySnapshot(
                kind,
                itemId,
                title.take(MAX_TITLE_LENGTH),
                digestText(fingerprint),
            )
        }

        val workflowRows = queryRows(
            driver,
            "SELECT id,name,description,runStartKind,runStartWorkerId,inputBindingsJson," +
                "primaryOutputWorkerId,primaryOutputPortId FROM Workflow ORDER BY id",
        )
        // The owning workflow is column 1 in each child table except WorkflowConnection, where it
        // is column 0. Ordering by workflowId and then every selected column keeps each workflow's
        // joined text stable between runs.
        val serializedRows = listOf(
            "WorkerInstance" to
                "id,workflowId,workerTypeId,configJson,displayName,workerPluginId,workerVersion,schemaHash,configSnapshotsJson",
            "WorkflowConnection" to
                "workflowId,fromWorkerId,toWorkerId,fromOutputPortId,toInputPortId",
            "WorkflowControl" to "id,workflowId,kind,definitionVersion,definitionJson",
            "WorkflowControlConnection" to
                "id,workflowId,fromControlId,fromPathId,toWorkerId,toControlId",
            "WorkflowExclusiveInputGroup" to
                "id,workflowId,routeId,joinId,targetWorkerId,targetInputPortId,sourcesJson",
        ).flatMap { (table, columns) ->
            queryRows(driver, "SELECT $columns FROM $table ORDER BY workflowId, $columns")
                .map { row ->
                    val owner = if (table == "WorkflowConnection") row[0] else row[1]
                    // The table-name prefix keeps identical value lists from different child
                    // tables distinct.
                    owner to (table + ":" + row.joinToString(SEPARATOR.toString()))
                }
        }.groupBy({ it.first }, { it.second })
        workflowRows.forEach { row ->
            val nested = serializedRows[row[0]].orEmpty()
            // The fingerprint is every workflow column after id, followed by that workflow's child
            // records joined by RECORD_SEPARATOR, so any edit to a connection, control or worker
            // changes the workflow's hash.
            put("workflow", row[0], row[1], row.drop(1).joinToString(SEPARATOR.toString()) +
                nested.joinToString(RECORD_SEPARATOR.toString()))
        }

        // Only plugins referenced by at least one WorkerInstance are tracked.
        val installedWorkers = queryRows(
            driver,
            "SELECT DISTINCT workerPluginId FROM WorkerInstance WHERE workerPluginId IS NOT NULL ORDER BY workerPluginId",
        ).mapTo(mutableSetOf()) { it[0] }
        packages.filter { it.manifest.workerPluginId in installedWorkers }.forEach { item ->
            put(
                "worker",
                item.manifest.workerPluginId,
                item.manifest.displayName,
                "${item.packageFile.length()}:${item.packageFile.lastModified()}:" +
                    item.manifest.versions.map { it.versionNumber }.toString(),
            )
        }

        val stateFile = File(projectRoot, ".ipek/dashboards.json")
        // A file that is not valid JSON, or whose top level is not an object, throws and fails the
        // whole load.
        val configuredDashboards = if (stateFile.isFile) {
            (json.parseToJsonElement(stateFile.readText()) as JsonObject)["dashboards"]
                ?.let { it as? JsonArray }
                ?.mapNotNull { it as? JsonObject }
                .orEmpty()
        } else {
            emptyList()
        }
        // The default project dashboard is always tracked, even when the configuration does not
        // list it.
        val dashboards = if (
            configuredDashboards.any { it["id"]?.jsonPrimitive?.content == "project-dashboard" }
        ) {
            configuredDashboards
        } else {
            configuredDashboards + buildJsonObject {
                put("id", "project-dashboard")
                put("title", "Dashboard")
            }
        }
        dashboards.forEach { item ->
            val id = item["id"]?.jsonPrimitive?.content ?: return@forEach
            // Ids outside this pattern are skipped, which also keeps them from forming paths
            // outside .ipek/dashboards.
            if (!Regex("[a-zA-Z0-9_-]{1,64}").matches(id)) return@forEach
            val title = item["title"]?.jsonPrimitive?.content ?: id
            val root = if (id == "project-dashboard") {
                File(projectRoot, ".ipek/dashboard")
            } else {
                File(projectRoot, ".ipek/dashboards/$id")
            }
            put(
                "dashboard",
                id,
                title,
                arrayOf(
                    title,
                    readFileDigest(File(root, "source/Dashboard.kt")),
                    readFileDigest(File(root, "source/authoring.json")),
                    readFileDigest(File(root, "build/active-manifest.json")),
                ).joinToString(SEPARATOR.toString()),
            )
        }

        queryRows(
            driver,
            "SELECT id,name,workflowId,triggerType,controlState,timezoneId," +
                "rulesJson,catchUpEnabled,overlapPolicy,notificationPolicyJson,deletedAt " +
                "FROM AutomationSchedule ORDER BY id",
        ).filter { row -> row[10].isEmpty() }.forEach { row ->
            put(
                "automation",
                row[0],
                row[1],
                row.take(10).joinToString(SEPARATOR.toString()),
            )
        }

        // listFiles returns null when the directory is missing, which orEmpty turns into no
        // recordings.
        File(projectRoot, ".ipek/plan/recordings").listFiles { file -> file.isDirectory }
            .orEmpty()
            .forEach { directory ->
                val manifest = File(directory, "manifest.json")
                if (manifest.isFile) {
                    // The fingerprint combines the manifest's digest with whether a transcript
                    // file exists.
                    put(
                        "recording",
                        directory.name,
                        directory.name,
                        listOf(
                            readFileDigest(manifest),
                            File(directory, "transcript.json").isFile.toString(),
                        ).joinToString(SEPARATOR.toString()),
                    )
                }
            }

        // The datastore is opened through its own JDBC connection with a five-second busy timeout.
        // Only each user table's CREATE statement is fingerprinted, so schema changes are reported
        // but row changes are not.
        val datastore = File(projectRoot, "datastore.db")
        if (datastore.isFile) {
            SQLiteConfig().apply { setBusyTimeout(5_000) }
                .let { configuration ->
                    java.sql.DriverManager.getConnection(
                        "jdbc:sqlite:${datastore.absolutePath}",
                        configuration.toProperties(),
                    )
                }
                .use { connection ->
                    connection.createStatement().use { statement ->
                        statement.executeQuery(
                            "SELECT name,sql FROM sqlite_master " +
                                "WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name",
                        ).use { result ->
                            while (result.next()) {
                                val name = result.getString(1)
                                val schema = result.getString(2).orEmpty()
                                put("project_db", name, name, schema)
                            }
                        }
                    }
                }
        }
        return snapshots
    }

    /**
     * Missing files and files over MAX_FIELD_BYTES both yield "", so edits to a file that stays
     * over the limit are not detected.
     */
    private fun readFileDigest(file: File): String =
        if (file.isFile && file.length() <= MAX_FIELD_BYTES) {
            sha256Hex(file.readBytes())
        } else {
            ""
        }

    private fun digestText(text: String): String = sha256Hex(text.toByteArray())

    /**
     * Produces 64 lowercase hex characters.
     */
    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }

    /**
     * Every value is read as a string, with null becoming "". The column count is the number of
     * commas between SELECT and FROM plus one, so "SELECT DISTINCT workerPluginId FROM" gives 1.
     * Text that does not match yields 0 columns and empty rows.
     */
    private fun queryRows(driver: SqlDriver, sql: String): List<List<String>> =
        driver.executeQuery(
            identifier = null,
            sql = sql,
            mapper = { cursor ->
                // Column count is taken from the SELECT list of the query text.
                val columnCount = Regex("^SELECT (.+) FROM ").find(sql)
                    ?.groupValues?.get(1)?.split(",")?.size ?: 0
                val rows = mutableListOf<List<String>>()
                while (cursor.next().value) {
                    rows += List(columnCount) { index -> cursor.getString(index).orEmpty() }
                }
                QueryResult.Value(rows)
            },
            parameters = 0,
        ).value

    private fun JsonBuilder.configureJson() {
        // Lets token payloads containing extra fields still decode as ReviewSnapshot.
        ignoreUnknownKeys = true
    }

    companion object {
        /**
         * ASCII unit and record separator characters are used so that ordinary text values are
         * unlikely to blur field or record boundaries.
         */
        private const val SEPARATOR = '\u001F'
        private const val RECORD_SEPARATOR = '\u001E'
        /**
         * Caps the token length, the number of entries a token may list, the stored title length
         * and the size of files hashed for fingerprints.
         */
        private const val MAX_REVIEW_TOKEN_BYTES = 131_072
        private const val MAX_CHANGES = 100
        private const val MAX_TITLE_LENGTH = 160
        private const val MAX_FIELD_BYTES = 2_000_000L
    }
}
