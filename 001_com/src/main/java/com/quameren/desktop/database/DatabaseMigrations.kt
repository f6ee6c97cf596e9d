package com.quameren.desktop.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import java.io.File

object DatabaseMigrations {
    /**
     * Highest version with a migration branch; raising it without adding a matching branch makes
     * apply fail through the else case.
     */
    const val CURRENT_VERSION = 6

    /**
     * Runs pending steps in version order, then repairs and verifies foreign keys; this final
     * check runs on every call, even when the database is already current.
     */
    fun apply(
        driver: SqlDriver,
        databaseFile: File? = null,
        afterStepForTest: ((Int) -> Unit)? = null
    ) {
        // A missing result is read as 0, so every step from 1 onwards runs.
        val foundVersion = scalarLong(driver, "PRAGMA user_version")?.toInt() ?: 0
        // A database newer than this code is rejected before anything is changed; require throws
        // IllegalArgumentException here, which is not wrapped in a migration exception.
        require(foundVersion <= CURRENT_VERSION) {
            "This project was created by a newer Corvane database version ($foundVersion). Update Corvane to open it."
        }
        // Example: stored version 3 runs steps 4, 5 and 6; stored version 6 gives an empty range
        // and runs none.
        for (targetVersion in foundVersion + 1..CURRENT_VERSION) {
            // Each step commits on its own, so if step 5 fails after step 4 succeeded, the
            // database stays at version 4 and the next call resumes at step 5.
            transaction(driver) {
                when (targetVersion) {
                    1 -> {
                        // The column and index additions below are guarded, so they leave tables
                        // that already have them unchanged.
                        IpekDatabase.Schema.create(driver)
                        addColumnIfMissing(driver, "WorkerInstance", "workerPluginId", "TEXT")
                        addColumnIfMissing(driver, "WorkerInstance", "workerVersion", "INTEGER")
                        addColumnIfMissing(driver, "WorkerInstance", "schemaHash", "TEXT")
                        addColumnIfMissing(driver, "WorkerInstance", "configSnapshotsJson", "TEXT")
                        addColumnIfMissing(driver, "Workflow", "runStartKind", "TEXT NOT NULL DEFAULT 'WORKFLOW_START'")
                        addColumnIfMissing(driver, "Workflow", "runStartWorkerId", "TEXT")
                        addColumnIfMissing(driver, "Workflow", "inputBindingsJson", "TEXT")
                        addColumnIfMissing(driver, "Workflow", "canvasItemsJson", "TEXT")
                        addColumnIfMissing(driver, "Workflow", "canvasZoom", "REAL NOT NULL DEFAULT 1.0")
                        addColumnIfMissing(driver, "Workflow", "canvasCameraCenterX", "REAL")
                        addColumnIfMissing(driver, "Workflow", "canvasCameraCenterY", "REAL")
                        addColumnIfMissing(driver, "Workflow", "primaryOutputWorkerId", "TEXT")
                        addColumnIfMissing(driver, "Workflow", "primaryOutputPortId", "TEXT")
                        addColumnIfMissing(driver, "WorkerTemplate", "workerPluginId", "TEXT")
                        addColumnIfMissing(driver, "WorkerTemplate", "workerVersion", "INTEGER")
                        addColumnIfMissing(driver, "WorkerTemplate", "schemaHash", "TEXT")
                        // IF NOT EXISTS keeps these index creations harmless when the indexes
                        // already exist.
                        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_workflow_connection_workflow ON WorkflowConnection(workflowId)", 0)
                        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pinned_artifact_workflow ON PinnedArtifact(workflowId)", 0)
                        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pinned_artifact_source ON PinnedArtifact(sourceWorkflowId, runId, workerId, outputPortId)", 0)
                        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pinned_artifact_ref ON PinnedArtifact(runId, workerId, outputPortId, artifactManifestId)", 0)
                    }
                    2 -> PROJECT_AUTOMATION_DDL.forEach { driver.execute(null, it, 0) }
                    3 -> WORKFLOW_CONTROL_DDL.forEach { driver.execute(null, it, 0) }
                    // DROP TABLE IF EXISTS lets this step succeed whether or not any of these
                    // tables are present.
                    4 -> {
                        listOf(
                            "AssistantAttachment",
                            "AssistantPermissionRequest",
                            "AssistantThreadEntityReference",
                            "AssistantToolInvocation",
                            "AssistantUsageSummary",
                            "AssistantPromptDraft",
                            "AssistantMessage",
                            "AssistantThread"
                        ).forEach { driver.execute(null, "DROP TABLE IF EXISTS $it", 0) }
                    }
                    5 -> PROJECT_ACTIVITY_DDL.forEach { driver.execute(null, it, 0) }
                    // This column is not in the step 5 CREATE statement, so new databases also
                    // receive it here, after ProjectOverviewState exists.
                    6 -> addColumnIfMissing(
                        driver,
                        "ProjectOverviewState",
                        "activityVersion",
                        "INTEGER NOT NULL DEFAULT 0"
                    )
                    else -> error("No project database migration registered for version $targetVersion")
                }
                // The hook runs before the version is written, so an exception from it rolls back
                // the whole step, version included.
                afterStepForTest?.invoke(targetVersion)
                // Written inside the step's transaction, so the schema changes and the version
                // number are committed together.
                driver.execute(null, "PRAGMA user_version = $targetVersion", 0)
            }
        }
        // Throws before changing anything if any violation is outside the repairable cases.
        repairForeignKeyViolations(driver, databaseFile)
        // Rechecks after repair; any rows still reported make apply fail even though all migration
        // steps were committed.
        val remaining = foreignKeyViolations(driver)
        if (remaining.isNotEmpty()) {
            throw ProjectDatabaseIntegrityException(
                "Project database still contains ${remaining.size} invalid relationship(s) after repair."
            )
        }
    }

    /**
     * Table and column names are put directly into the SQL text; every call here passes fixed
     * names.
     */
    private fun addColumnIfMissing(driver: SqlDriver, table: String, column: String, definition: String) {
        if (column !in tableColumns(driver, table)) {
            driver.execute(null, "ALTER TABLE $table ADD COLUMN $column $definition", 0)
        }
    }

    /**
     * Runs block in a SQLDelight transaction through an anonymous TransacterImpl and rolls back if
     * it throws.
     */
    private fun transaction(driver: SqlDriver, block: () -> Unit) {
        try {
            object : TransacterImpl(driver) {}.transaction { block() }
        } catch (error: Throwable) {
            // Any Throwable, including error() from an unknown version, is rethrown as
            // ProjectDatabaseMigrationException with the cause kept.
            throw ProjectDatabaseMigrationException("Project database migration failed and was rolled back.", error)
        }
    }

    private fun tableColumns(driver: SqlDriver, table: String): Set<String> =
        driver.executeQuery(null, "PRAGMA table_info($table)", { cursor ->
            val columns = mutableSetOf<String>()
            while (cursor.next().value) columns += requireNotNull(cursor.getString(1))
            QueryResult.Value(columns)
        }, 0).value

    /**
     * Returns column 0 of the first row, or null when the query returns no rows.
     */
    private fun scalarLong(driver: SqlDriver, sql: String): Long? =
        driver.executeQuery(null, sql, { cursor ->
            QueryResult.Value(if (cursor.next().value) cursor.getLong(0) else null)
        }, 0).value

    /**
     * Each violation is one failing foreign key on one row. A row is repairable in two cases: it
     * belongs to a table in repairableParents, whatever parent it lacks, or it is a control table
     * row whose Workflow is missing. Any other violation aborts the repair before any log is
     * written or row is changed.
     */
    private fun repairForeignKeyViolations(driver: SqlDriver, databaseFile: File?) {
        val violations = foreignKeyViolations(driver)
        if (violations.isEmpty()) return
        // Tables in this set have their violating rows deleted, or for the AutomationOccurrence
        // self-reference, unlinked, no matter which parent is missing.
        val repairableParents = setOf(
            "WorkerInstance",
            "WorkflowConnection",
            "PinnedArtifact",
            "AutomationOccurrence",
            "AutomationAuditEvent"
        )
        // Example: WorkflowControl row 7 with a workflowId that matches no Workflow is repairable
        // and gets deleted. A WorkflowControlConnection row whose Workflow exists but whose
        // WorkerInstance is gone is unrepairable.
        val repairableChildren = setOf(
            "WorkflowControl",
            "WorkflowControlConnection",
            "WorkflowExclusiveInputGroup"
        )
        // Control rows are only repairable when their owning workflow is gone.
        val unrepairable = violations.filter { violation ->
            violation.rowId < 0 || (
                if (violation.table in repairableChildren) !controlChildHasMissingWorkflowParent(driver, violation)
                else violation.table !in repairableParents
            )
        }
        // Lists every unrepairable pair as table->parent, so a single throw reports all of them.
        if (unrepairable.isNotEmpty()) {
            throw ProjectDatabaseIntegrityException(
                "Project database has relationships that Corvane cannot repair automatically: " +
                    unrepairable.joinToString { "${it.table}->${it.parent}" }
            )
        }
        // databaseFile is used as a directory: it is created if absent, and the log is written
        // inside it. Passing null skips logging.
        databaseFile?.let { file ->
            file.mkdirs()
            // The millisecond timestamp in the name keeps logs from separate repairs apart.
            File(file, "project-db-foreign-key-repair-${System.currentTimeMillis()}.log").writeText(
                buildString {
                    appendLine("Corvane project database relationship repair")
                    // Records every violation, duplicates included, before any row is changed, so
                    // the log exists even if the repair transaction then fails.
                    violations.forEach { appendLine("table=${it.table} rowId=${it.rowId} missingParent=${it.parent}") }
                }
            )
        }
        // All repairs share one transaction, so a failure leaves none of them applied.
        transaction(driver) {
            // One row can fail several foreign keys to the same parent table, for example routeId
            // and joinId both pointing at WorkflowControl. Deduplicating issues one statement per
            // row and parent. A row missing two different parents still appears twice, and the
            // second delete then matches nothing.
            violations.distinctBy { Triple(it.table, it.rowId, it.parent) }.forEach { violation ->
                if (violation.table == "AutomationOccurrence" && violation.parent == "AutomationOccurrence") {
                    // A broken reference from one occurrence to another is cleared rather than
                    // deleting the occurrence; the column is nullable, so NULL satisfies the
                    // constraint.
                    driver.execute(
                        null,
                        "UPDATE AutomationOccurrence SET absorbedIntoOccurrenceId = NULL WHERE rowid = ?",
                        1
                    ) { bindLong(0, violation.rowId) }
                } else {
                    driver.execute(null, "DELETE FROM ${violation.table} WHERE rowid = ?", 1) {
                        bindLong(0, violation.rowId)
                    }
                }
            }
        }
    }

    private fun foreignKeyViolations(driver: SqlDriver): List<ForeignKeyViolation> =
        driver.executeQuery(null, "PRAGMA foreign_key_check", { cursor ->
            val violations = mutableListOf<ForeignKeyViolation>()
            while (cursor.next().value) {
                // A null rowid becomes -1, which the repair step treats as unrepairable.
                violations += ForeignKeyViolation(
                    table = requireNotNull(cursor.getString(0)),
                    rowId = cursor.getLong(1) ?: -1L,
                    parent = requireNotNull(cursor.getString(2))
                )
            }
            QueryResult.Value(violations)
        }, 0).value

    /**
     * One reported foreign-key failure; rowId is -1 when the check gave no rowid.
     */
    private data class ForeignKeyViolation(
        val table: String,
        val rowId: Long,
        val parent: String
    )

    /**
     * Returns true only when the violating row still exists and its workflowId matches no Workflow
     * row.
     */
    private fun controlChildHasMissingWorkflowParent(driver: SqlDriver, violation: ForeignKeyViolation): Boolean {
        val table = violation.table
        /**
         * Limits the table names placed into the SQL below to the three control tables.
         */
        require(table in setOf("WorkflowControl", "WorkflowControlConnection", "WorkflowExclusiveInputGroup"))
        /**
         * COUNT(*) is either 0 or 1 because it filters on a single rowid; the rowid is a Long, so
         * it is inserted into the SQL as a number.
         */
        return scalarLong(
            driver,
            "SELECT COUNT(*) FROM $table child WHERE child.rowid = ${violation.rowId} " +
                "AND NOT EXISTS (SELECT 1 FROM Workflow parent WHERE parent.id = child.workflowId)"
        ) == 1L
    }

    /**
     * Statements for step 2, run in list order, so each table is created before its indexes.
     */
    private val PROJECT_AUTOMATION_DDL = listOf(
        """
            CREATE TABLE IF NOT EXISTS AutomationSchedule (
                id TEXT PRIMARY KEY NOT NULL, workflowId TEXT NOT NULL, workflowNameSnapshot TEXT NOT NULL,
                name TEXT NOT NULL, triggerType TEXT NOT NULL, controlState TEXT NOT NULL,
                registrySyncState TEXT NOT NULL, pendingRegistryOperationId TEXT, timezoneId TEXT NOT NULL,
                rulesJson TEXT NOT NULL, catchUpEnabled INTEGER NOT NULL, catchUpMaxAgeSeconds INTEGER NOT NULL,
                overlapPolicy TEXT NOT NULL, notificationPolicyJson TEXT NOT NULL, scheduleRevision INTEGER NOT NULL,
                rulesDigest TEXT NOT NULL, unattendedFanOutPolicyJson TEXT, enabledAt INTEGER, pausedAt INTEGER,
                completedAt INTEGER, deletedAt INTEGER, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL
            )
        """.trimIndent(),
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_automation_schedule_active_workflow ON AutomationSchedule(workflowId) WHERE deletedAt IS NULL",
        "CREATE INDEX IF NOT EXISTS idx_automation_schedule_sync ON AutomationSchedule(registrySyncState, updatedAt)",
        """
            CREATE TABLE IF NOT EXISTS AutomationOccurrence (
                id TEXT PRIMARY KEY NOT NULL, scheduleId TEXT NOT NULL, workflowIdSnapshot TEXT NOT NULL,
                workflowNameSnapshot TEXT NOT NULL, plannedAt INTEGER NOT NULL, windowStart INTEGER, windowEnd INTEGER,
                ruleIdsJson TEXT NOT NULL, previousPlannedAt INTEGER, previousSuccessfulPlannedAt INTEGER,
                status TEXT NOT NULL, reasonCode TEXT, safeDetail TEXT, absorbedIntoOccurrenceId TEXT, queueReason TEXT,
                dueAt INTEGER, startedAt INTEGER, finishedAt INTEGER, late INTEGER NOT NULL DEFAULT 0,
                catchUp INTEGER NOT NULL DEFAULT 0, startAttemptCount INTEGER NOT NULL DEFAULT 0,
                nextStartAttemptAt INTEGER, runRequestId TEXT, runId TEXT, runRelativePath TEXT,
                workflowRevision TEXT, runSpecHash TEXT, triggerContextJson TEXT, source TEXT NOT NULL,
                delayMs INTEGER, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL,
                FOREIGN KEY (scheduleId) REFERENCES AutomationSchedule(id),
                FOREIGN KEY (absorbedIntoOccurrenceId) REFERENCES AutomationOccurrence(id)
            )
        """.trimIndent(),
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_automation_occurrence_planned ON AutomationOccurrence(scheduleId, plannedAt)",
        "CREATE INDEX IF NOT EXISTS idx_automation_occurrence_status_due ON AutomationOccurrence(status, dueAt)",
        "CREATE INDEX IF NOT EXISTS idx_automation_occurrence_workflow_history ON AutomationOccurrence(workflowIdSnapshot, plannedAt DESC)",
        """
            CREATE TABLE IF NOT EXISTS AutomationAuditEvent (
                id TEXT PRIMARY KEY NOT NULL, scheduleId TEXT NOT NULL, eventType TEXT NOT NULL,
                actorType TEXT NOT NULL, actorClient TEXT, operationId TEXT, fromRevision INTEGER,
                toRevision INTEGER, safeSummaryJson TEXT NOT NULL, createdAt INTEGER NOT NULL,
                FOREIGN KEY (scheduleId) REFERENCES AutomationSchedule(id)
            )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_automation_audit_schedule ON AutomationAuditEvent(scheduleId, createdAt DESC)"
    )

    /**
     * Statements for step 3; each table and its rows are removed along with their Workflow,
     * WorkflowControl or WorkerInstance through ON DELETE CASCADE.
     */
    private val WORKFLOW_CONTROL_DDL = listOf(
        """
            CREATE TABLE IF NOT EXISTS WorkflowControl (
                id TEXT PRIMARY KEY NOT NULL, workflowId TEXT NOT NULL, kind TEXT NOT NULL,
                definitionVersion INTEGER NOT NULL, definitionJson TEXT NOT NULL,
                FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE
            )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_workflow_control_workflow ON WorkflowControl(workflowId)",
        """
            CREATE TABLE IF NOT EXISTS WorkflowControlConnection (
                id TEXT PRIMARY KEY NOT NULL, workflowId TEXT NOT NULL, fromControlId TEXT NOT NULL,
                fromPathId TEXT, toWorkerId TEXT, toControlId TEXT,
                CHECK ((toWorkerId IS NOT NULL) <> (toControlId IS NOT NULL)),
                FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE,
                FOREIGN KEY (fromControlId) REFERENCES WorkflowControl(id) ON DELETE CASCADE,
                FOREIGN KEY (toWorkerId) REFERENCES WorkerInstance(id) ON DELETE CASCADE,
                FOREIGN KEY (toControlId) REFERENCES WorkflowControl(id) ON DELETE CASCADE
            )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_workflow_control_connection_workflow ON WorkflowControlConnection(workflowId)",
        """
            CREATE TABLE IF NOT EXISTS WorkflowExclusiveInputGroup (
                id TEXT PRIMARY KEY NOT NULL, workflowId TEXT NOT NULL, routeId TEXT NOT NULL,
                joinId TEXT NOT NULL, targetWorkerId TEXT NOT NULL, targetInputPortId TEXT NOT NULL,
                sourcesJson TEXT NOT NULL,
                FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE,
                FOREIGN KEY (routeId) REFERENCES WorkflowControl(id) ON DELETE CASCADE,
                FOREIGN KEY (joinId) REFERENCES WorkflowControl(id) ON DELETE CASCADE,
                FOREIGN KEY (targetWorkerId) REFERENCES WorkerInstance(id) ON DELETE CASCADE
            )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_workflow_exclusive_input_group_workflow ON WorkflowExclusiveInputGroup(workflowId)"
    )

    /**
     * Statements for step 5; CHECK (id = 1) limits ProjectOverviewState to one row, and both
     * activity tables are keyed by the pair (kind, itemId).
     */
    private val PROJECT_ACTIVITY_DDL = listOf(
        "CREATE TABLE IF NOT EXISTS ProjectOverviewState (id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1), detailsExpanded INTEGER NOT NULL DEFAULT 0, splitFraction REAL NOT NULL DEFAULT 0.4, lastReviewedAt INTEGER, activityInitialized INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS ProjectActivitySnapshot (kind TEXT NOT NULL, itemId TEXT NOT NULL, title TEXT NOT NULL, fingerprint TEXT NOT NULL, PRIMARY KEY (kind, itemId))",
        "CREATE TABLE IF NOT EXISTS ProjectActivityPending (kind TEXT NOT NULL, itemId TEXT NOT NULL, title TEXT NOT NULL, action TEXT NOT NULL, firstChangedAt INTEGER NOT NULL, lastChangedAt INTEGER NOT NULL, version INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (kind, itemId))"
    )
}
