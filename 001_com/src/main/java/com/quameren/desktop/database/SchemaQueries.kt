package com.quameren.desktop.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Queries and writes on the project database tables that IpekDatabaseImpl.Schema creates. Reads
 * return a Query that re-runs when a write here notifies one of its tables; writes run at once on
 * the driver. Every value is bound as a parameter.
 */
public class SchemaQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {

    // ---- Workflow ----

    public fun selectAllWorkflows(): Query<Workflow> =
        query(-1_001, arrayOf("Workflow"), "SELECT $WORKFLOW_COLUMNS FROM Workflow ORDER BY createdAt, id", 0, {}, ::workflowRow)

    public fun selectWorkflowById(id: String): Query<Workflow> =
        query(-1_002, arrayOf("Workflow"), "SELECT $WORKFLOW_COLUMNS FROM Workflow WHERE id = ?", 1, { bindString(0, id) }, ::workflowRow)

    public fun countWorkflows(): Query<Long> =
        query(-1_003, arrayOf("Workflow"), "SELECT COUNT(*) FROM Workflow", 0, {}) { it.getLong(0)!! }

    /** Creates the row; an existing row with this id is left as it is (updateWorkflow changes it). */
    public fun insertWorkflow(
        id: String,
        name: String,
        description: String,
        createdAt: Long,
        updatedAt: Long,
        runStartKind: String,
        runStartWorkerId: String?,
        inputBindingsJson: String?,
        canvasItemsJson: String?,
        canvasZoom: Double,
        canvasCameraCenterX: Double?,
        canvasCameraCenterY: Double?,
        primaryOutputWorkerId: String?,
        primaryOutputPortId: String?,
    ) {
        write(
            -1_004,
            """
            |INSERT OR IGNORE INTO Workflow($WORKFLOW_COLUMNS)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(),
            14,
            "Workflow",
        ) {
            bindString(0, id)
            bindString(1, name)
            bindString(2, description)
            bindLong(3, createdAt)
            bindLong(4, updatedAt)
            bindString(5, runStartKind)
            bindString(6, runStartWorkerId)
            bindString(7, inputBindingsJson)
            bindString(8, canvasItemsJson)
            bindDouble(9, canvasZoom)
            bindDouble(10, canvasCameraCenterX)
            bindDouble(11, canvasCameraCenterY)
            bindString(12, primaryOutputWorkerId)
            bindString(13, primaryOutputPortId)
        }
    }

    public fun updateWorkflow(
        name: String,
        description: String,
        updatedAt: Long,
        runStartKind: String,
        runStartWorkerId: String?,
        inputBindingsJson: String?,
        canvasItemsJson: String?,
        canvasZoom: Double,
        canvasCameraCenterX: Double?,
        canvasCameraCenterY: Double?,
        primaryOutputWorkerId: String?,
        primaryOutputPortId: String?,
        id: String,
    ) {
        write(
            -1_005,
            """
            |UPDATE Workflow SET name = ?, description = ?, updatedAt = ?, runStartKind = ?, runStartWorkerId = ?,
            |inputBindingsJson = ?, canvasItemsJson = ?, canvasZoom = ?, canvasCameraCenterX = ?, canvasCameraCenterY = ?,
            |primaryOutputWorkerId = ?, primaryOutputPortId = ?
            |WHERE id = ?
            """.trimMargin(),
            13,
            "Workflow",
        ) {
            bindString(0, name)
            bindString(1, description)
            bindLong(2, updatedAt)
            bindString(3, runStartKind)
            bindString(4, runStartWorkerId)
            bindString(5, inputBindingsJson)
            bindString(6, canvasItemsJson)
            bindDouble(7, canvasZoom)
            bindDouble(8, canvasCameraCenterX)
            bindDouble(9, canvasCameraCenterY)
            bindString(10, primaryOutputWorkerId)
            bindString(11, primaryOutputPortId)
            bindString(12, id)
        }
    }

    public fun deleteWorkflow(id: String) {
        write(
            -1_006,
            "DELETE FROM Workflow WHERE id = ?",
            1,
            "Workflow", "WorkerInstance", "WorkflowConnection", "WorkflowControl", "WorkflowControlConnection",
            "WorkflowExclusiveInputGroup", "PinnedArtifact",
        ) { bindString(0, id) }
    }

    // ---- Workers and connections ----

    public fun selectWorkerInstancesByWorkflow(workflowId: String): Query<WorkerInstance> =
        query(
            -1_010,
            arrayOf("WorkerInstance"),
            """
            |SELECT id, workflowId, workerTypeId, configJson, displayName, workerPluginId, workerVersion, schemaHash,
            |configSnapshotsJson FROM WorkerInstance WHERE workflowId = ? ORDER BY rowid
            """.trimMargin(),
            1,
            { bindString(0, workflowId) },
        ) { cursor ->
            WorkerInstance(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                cursor.getString(4),
                cursor.getString(5),
                cursor.getLong(6),
                cursor.getString(7),
                cursor.getString(8),
            )
        }

    public fun insertWorkerInstance(
        id: String,
        workflowId: String,
        workerTypeId: String,
        configJson: String,
        displayName: String?,
        workerPluginId: String?,
        workerVersion: Long?,
        schemaHash: String?,
        configSnapshotsJson: String?,
    ) {
        write(
            -1_011,
            """
            |INSERT INTO WorkerInstance(id, workflowId, workerTypeId, configJson, displayName, workerPluginId,
            |workerVersion, schemaHash, configSnapshotsJson) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(),
            9,
            "WorkerInstance",
        ) {
            bindString(0, id)
            bindString(1, workflowId)
            bindString(2, workerTypeId)
            bindString(3, configJson)
            bindString(4, displayName)
            bindString(5, workerPluginId)
            bindLong(6, workerVersion)
            bindString(7, schemaHash)
            bindString(8, configSnapshotsJson)
        }
    }

    public fun deleteWorkerInstancesByWorkflow(workflowId: String) {
        write(
            -1_012,
            "DELETE FROM WorkerInstance WHERE workflowId = ?",
            1,
            "WorkerInstance", "WorkflowConnection", "WorkflowControlConnection", "WorkflowExclusiveInputGroup",
        ) { bindString(0, workflowId) }
    }

    public fun selectWorkflowConnectionsByWorkflow(workflowId: String): Query<WorkflowConnection> =
        query(
            -1_013,
            arrayOf("WorkflowConnection"),
            """
            |SELECT id, workflowId, fromWorkerId, toWorkerId, fromOutputPortId, toInputPortId
            |FROM WorkflowConnection WHERE workflowId = ? ORDER BY id
            """.trimMargin(),
            1,
            { bindString(0, workflowId) },
        ) { cursor ->
            WorkflowConnection(
                cursor.getLong(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                cursor.getString(4)!!,
                cursor.getString(5)!!,
            )
        }

    public fun insertWorkflowConnection(
        workflowId: String,
        fromWorkerId: String,
        toWorkerId: String,
        fromOutputPortId: String,
        toInputPortId: String,
    ) {
        write(
            -1_014,
            """
            |INSERT INTO WorkflowConnection(workflowId, fromWorkerId, toWorkerId, fromOutputPortId, toInputPortId)
            |VALUES (?, ?, ?, ?, ?)
            """.trimMargin(),
            5,
            "WorkflowConnection",
        ) {
            bindString(0, workflowId)
            bindString(1, fromWorkerId)
            bindString(2, toWorkerId)
            bindString(3, fromOutputPortId)
            bindString(4, toInputPortId)
        }
    }

    public fun deleteWorkflowConnectionsByWorkflow(workflowId: String) {
        write(-1_015, "DELETE FROM WorkflowConnection WHERE workflowId = ?", 1, "WorkflowConnection") {
            bindString(0, workflowId)
        }
    }

    // ---- Flow controls ----

    /**
     * A definition longer than the safe decode limit (1 MiB) is returned as an empty string, so
     * the reader can refuse it without loading it.
     */
    public fun selectWorkflowControlsByWorkflow(workflowId: String): Query<SelectWorkflowControlsByWorkflow> =
        query(
            -1_020,
            arrayOf("WorkflowControl"),
            """
            |SELECT id, workflowId, kind, definitionVersion,
            |CASE WHEN length(CAST(definitionJson AS BLOB)) <= $MAX_DECODE_BYTES THEN definitionJson ELSE '' END
            |FROM WorkflowControl WHERE workflowId = ? ORDER BY rowid
            """.trimMargin(),
            1,
            { bindString(0, workflowId) },
        ) { cursor ->
            SelectWorkflowControlsByWorkflow(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getLong(3)!!,
                cursor.getString(4)!!,
            )
        }

    public fun insertWorkflowControl(
        id: String,
        workflowId: String,
        kind: String,
        definitionVersion: Long,
        definitionJson: String,
    ) {
        write(
            -1_021,
            "INSERT INTO WorkflowControl(id, workflowId, kind, definitionVersion, definitionJson) VALUES (?, ?, ?, ?, ?)",
            5,
            "WorkflowControl",
        ) {
            bindString(0, id)
            bindString(1, workflowId)
            bindString(2, kind)
            bindLong(3, definitionVersion)
            bindString(4, definitionJson)
        }
    }

    public fun deleteWorkflowControlsByWorkflow(workflowId: String) {
        write(
            -1_022,
            "DELETE FROM WorkflowControl WHERE workflowId = ?",
            1,
            "WorkflowControl", "WorkflowControlConnection", "WorkflowExclusiveInputGroup",
        ) { bindString(0, workflowId) }
    }

    public fun selectWorkflowControlConnectionsByWorkflow(workflowId: String): Query<WorkflowControlConnection> =
        query(
            -1_023,
            arrayOf("WorkflowControlConnection"),
            """
            |SELECT id, workflowId, fromControlId, fromPathId, toWorkerId, toControlId
            |FROM WorkflowControlConnection WHERE workflowId = ? ORDER BY rowid
            """.trimMargin(),
            1,
            { bindString(0, workflowId) },
        ) { cursor ->
            WorkflowControlConnection(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
            )
        }

    public fun insertWorkflowControlConnection(
        id: String,
        workflowId: String,
        fromControlId: String,
        fromPathId: String?,
        toWorkerId: String?,
        toControlId: String?,
    ) {
        write(
            -1_024,
            """
            |INSERT INTO WorkflowControlConnection(id, workflowId, fromControlId, fromPathId, toWorkerId, toControlId)
            |VALUES (?, ?, ?, ?, ?, ?)
            """.trimMargin(),
            6,
            "WorkflowControlConnection",
        ) {
            bindString(0, id)
            bindString(1, workflowId)
            bindString(2, fromControlId)
            bindString(3, fromPathId)
            bindString(4, toWorkerId)
            bindString(5, toControlId)
        }
    }

    public fun deleteWorkflowControlConnectionsByWorkflow(workflowId: String) {
        write(-1_025, "DELETE FROM WorkflowControlConnection WHERE workflowId = ?", 1, "WorkflowControlConnection") {
            bindString(0, workflowId)
        }
    }

    /** As for controls, a sources list over the safe decode limit comes back empty. */
    public fun selectWorkflowExclusiveInputGroupsByWorkflow(
        workflowId: String,
    ): Query<SelectWorkflowExclusiveInputGroupsByWorkflow> =
        query(
            -1_026,
            arrayOf("WorkflowExclusiveInputGroup"),
            """
            |SELECT id, workflowId, routeId, joinId, targetWorkerId, targetInputPortId,
            |CASE WHEN length(CAST(sourcesJson AS BLOB)) <= $MAX_DECODE_BYTES THEN sourcesJson ELSE '' END
            |FROM WorkflowExclusiveInputGroup WHERE workflowId = ? ORDER BY rowid
            """.trimMargin(),
            1,
            { bindString(0, workflowId) },
        ) { cursor ->
            SelectWorkflowExclusiveInputGroupsByWorkflow(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                cursor.getString(4)!!,
                cursor.getString(5)!!,
                cursor.getString(6)!!,
            )
        }

    public fun insertWorkflowExclusiveInputGroup(
        id: String,
        workflowId: String,
        routeId: String,
        joinId: String,
        targetWorkerId: String,
        targetInputPortId: String,
        sourcesJson: String,
    ) {
        write(
            -1_027,
            """
            |INSERT INTO WorkflowExclusiveInputGroup(id, workflowId, routeId, joinId, targetWorkerId, targetInputPortId,
            |sourcesJson) VALUES (?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(),
            7,
            "WorkflowExclusiveInputGroup",
        ) {
            bindString(0, id)
            bindString(1, workflowId)
            bindString(2, routeId)
            bindString(3, joinId)
            bindString(4, targetWorkerId)
            bindString(5, targetInputPortId)
            bindString(6, sourcesJson)
        }
    }

    public fun deleteWorkflowExclusiveInputGroupsByWorkflow(workflowId: String) {
        write(-1_028, "DELETE FROM WorkflowExclusiveInputGroup WHERE workflowId = ?", 1, "WorkflowExclusiveInputGroup") {
            bindString(0, workflowId)
        }
    }

    // ---- Pinned artifacts ----

    public fun selectPinnedArtifactsByWorkflow(workflowId: String): Query<PinnedArtifact> =
        query(
            -1_030,
            arrayOf("PinnedArtifact"),
            "SELECT $PINNED_COLUMNS FROM PinnedArtifact WHERE workflowId = ? ORDER BY pinnedAt, id",
            1,
            { bindString(0, workflowId) },
            ::pinnedRow,
        )

    /** The earliest pin of this artifact, whichever workflow it is pinned to. */
    public fun selectPinnedArtifactByRef(
        runId: String,
        workerId: String,
        outputPortId: String,
        artifactManifestId: String,
    ): Query<PinnedArtifact> =
        query(
            -1_031,
            arrayOf("PinnedArtifact"),
            """
            |SELECT $PINNED_COLUMNS FROM PinnedArtifact
            |WHERE runId = ? AND workerId = ? AND outputPortId = ? AND artifactManifestId = ?
            |ORDER BY pinnedAt, id LIMIT 1
            """.trimMargin(),
            4,
            {
                bindString(0, runId)
                bindString(1, workerId)
                bindString(2, outputPortId)
                bindString(3, artifactManifestId)
            },
            ::pinnedRow,
        )

    /** A pin with an existing id is replaced. */
    public fun insertPinnedArtifact(
        id: String,
        workflowId: String,
        sourceWorkflowId: String,
        sourceWorkflowName: String?,
        runId: String,
        workerId: String,
        outputPortId: String,
        artifactManifestId: String,
        path: String,
        runRelativePath: String?,
        kind: String,
        formatJson: String?,
        label: String?,
        pinnedAt: Long,
    ) {
        write(
            -1_032,
            "INSERT OR REPLACE INTO PinnedArtifact($PINNED_COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            14,
            "PinnedArtifact",
        ) {
            bindString(0, id)
            bindString(1, workflowId)
            bindString(2, sourceWorkflowId)
            bindString(3, sourceWorkflowName)
            bindString(4, runId)
            bindString(5, workerId)
            bindString(6, outputPortId)
            bindString(7, artifactManifestId)
            bindString(8, path)
            bindString(9, runRelativePath)
            bindString(10, kind)
            bindString(11, formatJson)
            bindString(12, label)
            bindLong(13, pinnedAt)
        }
    }

    public fun deletePinnedArtifact(id: String) {
        write(-1_033, "DELETE FROM PinnedArtifact WHERE id = ?", 1, "PinnedArtifact") { bindString(0, id) }
    }

    public fun deletePinnedArtifactsByWorkflow(workflowId: String) {
        write(-1_034, "DELETE FROM PinnedArtifact WHERE workflowId = ?", 1, "PinnedArtifact") {
            bindString(0, workflowId)
        }
    }

    // ---- Templates ----

    public fun selectAllWorkerTemplates(): Query<WorkerTemplate> =
        query(-1_040, arrayOf("WorkerTemplate"), "SELECT $WORKER_TEMPLATE_COLUMNS FROM WorkerTemplate ORDER BY createdAt DESC", 0, {}, ::workerTemplateRow)

    public fun selectWorkerTemplateById(id: String): Query<WorkerTemplate> =
        query(-1_041, arrayOf("WorkerTemplate"), "SELECT $WORKER_TEMPLATE_COLUMNS FROM WorkerTemplate WHERE id = ?", 1, { bindString(0, id) }, ::workerTemplateRow)

    /** A template with an existing id is replaced. */
    public fun insertWorkerTemplate(
        id: String,
        templateName: String,
        workerTypeId: String,
        displayName: String?,
        configJson: String,
        workerPluginId: String?,
        workerVersion: Long?,
        schemaHash: String?,
        createdAt: Long,
    ) {
        write(
            -1_042,
            "INSERT OR REPLACE INTO WorkerTemplate($WORKER_TEMPLATE_COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            9,
            "WorkerTemplate",
        ) {
            bindString(0, id)
            bindString(1, templateName)
            bindString(2, workerTypeId)
            bindString(3, displayName)
            bindString(4, configJson)
            bindString(5, workerPluginId)
            bindLong(6, workerVersion)
            bindString(7, schemaHash)
            bindLong(8, createdAt)
        }
    }

    public fun deleteWorkerTemplate(id: String) {
        write(-1_043, "DELETE FROM WorkerTemplate WHERE id = ?", 1, "WorkerTemplate") { bindString(0, id) }
    }

    public fun selectAllWorkflowTemplates(): Query<WorkflowTemplate> =
        query(-1_044, arrayOf("WorkflowTemplate"), "SELECT $WORKFLOW_TEMPLATE_COLUMNS FROM WorkflowTemplate ORDER BY createdAt DESC", 0, {}, ::workflowTemplateRow)

    public fun selectWorkflowTemplateById(id: String): Query<WorkflowTemplate> =
        query(-1_045, arrayOf("WorkflowTemplate"), "SELECT $WORKFLOW_TEMPLATE_COLUMNS FROM WorkflowTemplate WHERE id = ?", 1, { bindString(0, id) }, ::workflowTemplateRow)

    /** A template with an existing id is replaced. */
    public fun insertWorkflowTemplate(
        id: String,
        templateName: String,
        description: String,
        workflowJson: String,
        workerCount: Long,
        connectionCount: Long,
        requiredWorkersJson: String,
        createdAt: Long,
    ) {
        write(
            -1_046,
            "INSERT OR REPLACE INTO WorkflowTemplate($WORKFLOW_TEMPLATE_COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            8,
            "WorkflowTemplate",
        ) {
            bindString(0, id)
            bindString(1, templateName)
            bindString(2, description)
            bindString(3, workflowJson)
            bindLong(4, workerCount)
            bindLong(5, connectionCount)
            bindString(6, requiredWorkersJson)
            bindLong(7, createdAt)
        }
    }

    public fun deleteWorkflowTemplate(id: String) {
        write(-1_047, "DELETE FROM WorkflowTemplate WHERE id = ?", 1, "WorkflowTemplate") { bindString(0, id) }
    }

    // ---- Automation schedules ----

    /** The schedule that keeps a workflow from being deleted: one that has not been removed. */
    public fun selectBlockingAutomationScheduleByWorkflow(workflowId: String): Query<AutomationSchedule> =
        query(
            -1_050,
            arrayOf("AutomationSchedule"),
            "SELECT $SCHEDULE_COLUMNS FROM AutomationSchedule WHERE workflowId = ? AND deletedAt IS NULL LIMIT 1",
            1,
            { bindString(0, workflowId) },
            ::scheduleRow,
        )

    public fun selectAutomationSchedules(): Query<AutomationSchedule> =
        query(-1_051, arrayOf("AutomationSchedule"), "SELECT $SCHEDULE_COLUMNS FROM AutomationSchedule WHERE deletedAt IS NULL ORDER BY createdAt, id", 0, {}, ::scheduleRow)

    public fun selectAllAutomationSchedules(): Query<AutomationSchedule> =
        query(-1_052, arrayOf("AutomationSchedule"), "SELECT $SCHEDULE_COLUMNS FROM AutomationSchedule ORDER BY createdAt, id", 0, {}, ::scheduleRow)

    /** The workflow's schedule that has not been removed; at most one exists. */
    public fun selectAutomationScheduleByWorkflow(workflowId: String): Query<AutomationSchedule> =
        query(
            -1_053,
            arrayOf("AutomationSchedule"),
            "SELECT $SCHEDULE_COLUMNS FROM AutomationSchedule WHERE workflowId = ? AND deletedAt IS NULL",
            1,
            { bindString(0, workflowId) },
            ::scheduleRow,
        )

    /** The workflow's most recently changed schedule, removed or not. */
    public fun selectLatestAutomationScheduleByWorkflow(workflowId: String): Query<AutomationSchedule> =
        query(
            -1_054,
            arrayOf("AutomationSchedule"),
            "SELECT $SCHEDULE_COLUMNS FROM AutomationSchedule WHERE workflowId = ? ORDER BY updatedAt DESC, createdAt DESC LIMIT 1",
            1,
            { bindString(0, workflowId) },
            ::scheduleRow,
        )

    public fun selectAutomationScheduleById(id: String): Query<AutomationSchedule> =
        query(-1_055, arrayOf("AutomationSchedule"), "SELECT $SCHEDULE_COLUMNS FROM AutomationSchedule WHERE id = ?", 1, { bindString(0, id) }, ::scheduleRow)

    public fun insertAutomationSchedule(
        id: String,
        workflowId: String,
        workflowNameSnapshot: String,
        name: String,
        kind: String,
        controlState: String,
        registrySyncState: String,
        pendingRegistryOperationId: String?,
        timezoneId: String,
        rulesJson: String,
        catchUpEnabled: Long,
        catchUpMaxAgeSeconds: Long,
        overlapPolicy: String,
        notificationPolicyJson: String,
        revision: Long,
        rulesDigest: String,
        unattendedFanOutPolicyJson: String?,
        enabledAt: Long?,
        pausedAt: Long?,
        completedAt: Long?,
        deletedAt: Long?,
        createdAt: Long,
        updatedAt: Long,
    ) {
        write(
            -1_056,
            "INSERT INTO AutomationSchedule($SCHEDULE_COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            23,
            "AutomationSchedule",
        ) {
            bindString(0, id)
            bindString(1, workflowId)
            bindString(2, workflowNameSnapshot)
            bindString(3, name)
            bindString(4, kind)
            bindString(5, controlState)
            bindString(6, registrySyncState)
            bindString(7, pendingRegistryOperationId)
            bindString(8, timezoneId)
            bindString(9, rulesJson)
            bindLong(10, catchUpEnabled)
            bindLong(11, catchUpMaxAgeSeconds)
            bindString(12, overlapPolicy)
            bindString(13, notificationPolicyJson)
            bindLong(14, revision)
            bindString(15, rulesDigest)
            bindString(16, unattendedFanOutPolicyJson)
            bindLong(17, enabledAt)
            bindLong(18, pausedAt)
            bindLong(19, completedAt)
            bindLong(20, deletedAt)
            bindLong(21, createdAt)
            bindLong(22, updatedAt)
        }
    }

    /** Compare-and-set: changes the row only while it still has revision [revision_]. */
    public fun updateAutomationSchedule(
        workflowNameSnapshot: String,
        name: String,
        controlState: String,
        registrySyncState: String,
        pendingRegistryOperationId: String?,
        timezoneId: String,
        rulesJson: String,
        catchUpEnabled: Long,
        catchUpMaxAgeSeconds: Long,
        overlapPolicy: String,
        notificationPolicyJson: String,
        revision: Long,
        rulesDigest: String,
        unattendedFanOutPolicyJson: String?,
        enabledAt: Long?,
        pausedAt: Long?,
        completedAt: Long?,
        updatedAt: Long,
        id: String,
        revision_: Long,
    ) {
        write(
            -1_057,
            """
            |UPDATE AutomationSchedule SET workflowNameSnapshot = ?, name = ?, controlState = ?, registrySyncState = ?,
            |pendingRegistryOperationId = ?, timezoneId = ?, rulesJson = ?, catchUpEnabled = ?, catchUpMaxAgeSeconds = ?,
            |overlapPolicy = ?, notificationPolicyJson = ?, scheduleRevision = ?, rulesDigest = ?,
            |unattendedFanOutPolicyJson = ?, enabledAt = ?, pausedAt = ?, completedAt = ?, updatedAt = ?
            |WHERE id = ? AND scheduleRevision = ?
            """.trimMargin(),
            20,
            "AutomationSchedule",
        ) {
            bindString(0, workflowNameSnapshot)
            bindString(1, name)
            bindString(2, controlState)
            bindString(3, registrySyncState)
            bindString(4, pendingRegistryOperationId)
            bindString(5, timezoneId)
            bindString(6, rulesJson)
            bindLong(7, catchUpEnabled)
            bindLong(8, catchUpMaxAgeSeconds)
            bindString(9, overlapPolicy)
            bindString(10, notificationPolicyJson)
            bindLong(11, revision)
            bindString(12, rulesDigest)
            bindString(13, unattendedFanOutPolicyJson)
            bindLong(14, enabledAt)
            bindLong(15, pausedAt)
            bindLong(16, completedAt)
            bindLong(17, updatedAt)
            bindString(18, id)
            bindLong(19, revision_)
        }
    }

    /** Marks the schedule removed; a compare-and-set on [revision_] like updateAutomationSchedule. */
    public fun tombstoneAutomationSchedule(
        operationId: String?,
        revision: Long,
        deletedAt: Long,
        updatedAt: Long,
        id: String,
        revision_: Long,
    ) {
        write(
            -1_058,
            """
            |UPDATE AutomationSchedule SET pendingRegistryOperationId = ?, registrySyncState = 'SYNC_PENDING',
            |scheduleRevision = ?, deletedAt = ?, updatedAt = ? WHERE id = ? AND scheduleRevision = ?
            """.trimMargin(),
            6,
            "AutomationSchedule",
        ) {
            bindString(0, operationId)
            bindLong(1, revision)
            bindLong(2, deletedAt)
            bindLong(3, updatedAt)
            bindString(4, id)
            bindLong(5, revision_)
        }
    }

    /** The number of rows the previous write on this connection changed. */
    public fun selectAutomationSqlChanges(): Query<Long> =
        query(-1_059, arrayOf("AutomationSchedule", "AutomationOccurrence"), "SELECT changes()", 0, {}) { it.getLong(0)!! }

    public fun selectAutomationAuditByOperationId(operationId: String): Query<AutomationAuditEvent> =
        query(
            -1_080,
            arrayOf("AutomationAuditEvent"),
            """
            |SELECT id, scheduleId, eventType, actorType, actorClient, operationId, fromRevision, toRevision,
            |safeSummaryJson, createdAt FROM AutomationAuditEvent WHERE operationId = ? ORDER BY createdAt LIMIT 1
            """.trimMargin(),
            1,
            { bindString(0, operationId) },
        ) { cursor ->
            AutomationAuditEvent(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                cursor.getString(4),
                cursor.getString(5),
                cursor.getLong(6),
                cursor.getLong(7),
                cursor.getString(8)!!,
                cursor.getLong(9)!!,
            )
        }

    public fun insertAutomationAuditEvent(
        id: String,
        scheduleId: String,
        eventType: String,
        actorType: String,
        actorClient: String?,
        operationId: String?,
        expectedRevision: Long?,
        resultingRevision: Long?,
        safeSummaryJson: String,
        createdAt: Long,
    ) {
        write(
            -1_081,
            """
            |INSERT INTO AutomationAuditEvent(id, scheduleId, eventType, actorType, actorClient, operationId,
            |fromRevision, toRevision, safeSummaryJson, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(),
            10,
            "AutomationAuditEvent",
        ) {
            bindString(0, id)
            bindString(1, scheduleId)
            bindString(2, eventType)
            bindString(3, actorType)
            bindString(4, actorClient)
            bindString(5, operationId)
            bindLong(6, expectedRevision)
            bindLong(7, resultingRevision)
            bindString(8, safeSummaryJson)
            bindLong(9, createdAt)
        }
    }

    // ---- Automation occurrences ----

    public fun selectAutomationOccurrenceById(id: String): Query<AutomationOccurrence> =
        query(-1_082, arrayOf("AutomationOccurrence"), "SELECT $OCCURRENCE_COLUMNS FROM AutomationOccurrence WHERE id = ?", 1, { bindString(0, id) }, ::occurrenceRow)

    public fun selectAutomationOccurrenceByPlannedAt(scheduleId: String, plannedAt: Long): Query<AutomationOccurrence> =
        query(
            -1_083,
            arrayOf("AutomationOccurrence"),
            "SELECT $OCCURRENCE_COLUMNS FROM AutomationOccurrence WHERE scheduleId = ? AND plannedAt = ?",
            2,
            {
                bindString(0, scheduleId)
                bindLong(1, plannedAt)
            },
            ::occurrenceRow,
        )

    /** Keyset page: occurrences planned before [beforePlannedAt], newest first. */
    public fun selectAutomationOccurrencesPage(scheduleId: String, beforePlannedAt: Long, limit: Int): Query<AutomationOccurrence> =
        query(
            -1_084,
            arrayOf("AutomationOccurrence"),
            "SELECT $OCCURRENCE_COLUMNS FROM AutomationOccurrence WHERE scheduleId = ? AND plannedAt < ? ORDER BY plannedAt DESC LIMIT ?",
            3,
            {
                bindString(0, scheduleId)
                bindLong(1, beforePlannedAt)
                bindLong(2, limit.toLong())
            },
            ::occurrenceRow,
        )

    public fun selectLatestSuccessfulAutomationOccurrence(scheduleId: String): Query<AutomationOccurrence> =
        query(
            -1_085,
            arrayOf("AutomationOccurrence"),
            """
            |SELECT $OCCURRENCE_COLUMNS FROM AutomationOccurrence
            |WHERE scheduleId = ? AND status IN ('SUCCEEDED', 'PARTIAL_SUCCESS') ORDER BY plannedAt DESC LIMIT 1
            """.trimMargin(),
            1,
            { bindString(0, scheduleId) },
            ::occurrenceRow,
        )

    /** Drops occurrences planned after [beforeMillis] that no run has claimed yet. */
    public fun deleteFutureUnclaimedAutomationOccurrences(scheduleId: String, beforeMillis: Long) {
        write(
            -1_086,
            """
            |DELETE FROM AutomationOccurrence WHERE scheduleId = ? AND plannedAt > ?
            |AND status IN ('DUE', 'WAITING_FOR_DEVICE') AND runRequestId IS NULL AND startedAt IS NULL
            """.trimMargin(),
            2,
            "AutomationOccurrence",
        ) {
            bindString(0, scheduleId)
            bindLong(1, beforeMillis)
        }
    }

    /** Records an occurrence once; a second row for the same id or planned time is ignored. */
    public fun insertAutomationOccurrence(
        id: String, scheduleId: String, workflowIdSnapshot: String, workflowNameSnapshot: String, plannedAt: Long,
        windowStart: Long?, windowEnd: Long?, ruleIdsJson: String, previousPlannedAt: Long?,
        previousSuccessfulPlannedAt: Long?, status: String, reasonCode: String?, safeDetail: String?,
        absorbedIntoOccurrenceId: String?, queueReason: String?, dueAt: Long?, startedAt: Long?, finishedAt: Long?,
        late: Long, catchUp: Long, startAttemptCount: Long, nextStartAttemptAt: Long?, runRequestId: String?,
        runId: String?, runRelativePath: String?, workflowRevision: String?, runSpecHash: String?,
        triggerContextJson: String?, source: String, delayMs: Long?, createdAt: Long, updatedAt: Long,
    ) {
        write(
            -1_087,
            "INSERT OR IGNORE INTO AutomationOccurrence($OCCURRENCE_COLUMNS) VALUES (" + List(32) { "?" }.joinToString(", ") + ")",
            32,
            "AutomationOccurrence",
        ) {
            bindString(0, id); bindString(1, scheduleId); bindString(2, workflowIdSnapshot); bindString(3, workflowNameSnapshot)
            bindLong(4, plannedAt); bindLong(5, windowStart); bindLong(6, windowEnd); bindString(7, ruleIdsJson)
            bindLong(8, previousPlannedAt); bindLong(9, previousSuccessfulPlannedAt); bindString(10, status)
            bindString(11, reasonCode); bindString(12, safeDetail); bindString(13, absorbedIntoOccurrenceId)
            bindString(14, queueReason); bindLong(15, dueAt); bindLong(16, startedAt); bindLong(17, finishedAt)
            bindLong(18, late); bindLong(19, catchUp); bindLong(20, startAttemptCount); bindLong(21, nextStartAttemptAt)
            bindString(22, runRequestId); bindString(23, runId); bindString(24, runRelativePath)
            bindString(25, workflowRevision); bindString(26, runSpecHash); bindString(27, triggerContextJson)
            bindString(28, source); bindLong(29, delayMs); bindLong(30, createdAt); bindLong(31, updatedAt)
        }
    }

    /**
     * Moves an occurrence to [targetState]; a compare-and-set that matches only while the row is
     * still in [status] with [updatedAt_].
     */
    public fun transitionAutomationOccurrence(
        targetState: String, reasonCode: String?, safeDetail: String?, absorbedIntoOccurrenceId: String?,
        queueReason: String?, dueAt: Long?, startedAt: Long?, finishedAt: Long?, late: Long, catchUp: Long,
        startAttemptCount: Long, nextStartAttemptAt: Long?, runRequestId: String?, runId: String?,
        runRelativePath: String?, workflowRevision: String?, runSpecHash: String?, triggerContextJson: String?,
        delayMs: Long?, updatedAt: Long, id: String, status: String, updatedAt_: Long,
    ) {
        write(
            -1_088,
            """
            |UPDATE AutomationOccurrence SET status = ?, reasonCode = ?, safeDetail = ?, absorbedIntoOccurrenceId = ?,
            |queueReason = ?, dueAt = ?, startedAt = ?, finishedAt = ?, late = ?, catchUp = ?, startAttemptCount = ?,
            |nextStartAttemptAt = ?, runRequestId = ?, runId = ?, runRelativePath = ?, workflowRevision = ?,
            |runSpecHash = ?, triggerContextJson = ?, delayMs = ?, updatedAt = ?
            |WHERE id = ? AND status = ? AND updatedAt = ?
            """.trimMargin(),
            23,
            "AutomationOccurrence",
        ) {
            bindString(0, targetState); bindString(1, reasonCode); bindString(2, safeDetail)
            bindString(3, absorbedIntoOccurrenceId); bindString(4, queueReason); bindLong(5, dueAt)
            bindLong(6, startedAt); bindLong(7, finishedAt); bindLong(8, late); bindLong(9, catchUp)
            bindLong(10, startAttemptCount); bindLong(11, nextStartAttemptAt); bindString(12, runRequestId)
            bindString(13, runId); bindString(14, runRelativePath); bindString(15, workflowRevision)
            bindString(16, runSpecHash); bindString(17, triggerContextJson); bindLong(18, delayMs)
            bindLong(19, updatedAt); bindString(20, id); bindString(21, status); bindLong(22, updatedAt_)
        }
    }

    // ---- Project overview ----

    public fun selectOverviewState(): Query<ProjectOverviewState> =
        query(
            -1_060,
            arrayOf("ProjectOverviewState"),
            """
            |SELECT id, detailsExpanded, splitFraction, lastReviewedAt, activityInitialized, activityVersion
            |FROM ProjectOverviewState WHERE id = 1
            """.trimMargin(),
            0,
            {},
        ) { cursor ->
            ProjectOverviewState(
                cursor.getLong(0)!!,
                cursor.getLong(1)!!,
                cursor.getDouble(2)!!,
                cursor.getLong(3),
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
            )
        }

    /** Creates the single overview row when it is missing. */
    public fun upsertOverviewDetails() {
        ensureOverviewRow(-1_061)
    }

    public fun updateOverviewDetails(detailsExpanded: Long) {
        write(-1_062, "UPDATE ProjectOverviewState SET detailsExpanded = ? WHERE id = 1", 1, "ProjectOverviewState") {
            bindLong(0, detailsExpanded)
        }
    }

    public fun initializeOverviewActivity() {
        ensureOverviewRow(-1_063)
    }

    public fun updateOverviewActivityInitialized() {
        write(-1_064, "UPDATE ProjectOverviewState SET activityInitialized = 1 WHERE id = 1", 0, "ProjectOverviewState") {}
    }

    /** Creates the row at version 1, or adds one to the stored version. */
    public fun incrementOverviewActivityVersion() {
        write(
            -1_065,
            """
            |INSERT INTO ProjectOverviewState(id, activityVersion) VALUES (1, 1)
            |ON CONFLICT(id) DO UPDATE SET activityVersion = activityVersion + 1
            """.trimMargin(),
            0,
            "ProjectOverviewState",
        ) {}
    }

    public fun markOverviewReviewed() {
        ensureOverviewRow(-1_066)
    }

    public fun updateOverviewReviewed(lastReviewedAt: Long) {
        write(-1_067, "UPDATE ProjectOverviewState SET lastReviewedAt = ? WHERE id = 1", 1, "ProjectOverviewState") {
            bindLong(0, lastReviewedAt)
        }
    }

    public fun selectPendingActivity(): Query<ProjectActivityPending> =
        query(
            -1_068,
            arrayOf("ProjectActivityPending"),
            """
            |SELECT kind, itemId, title, action, firstChangedAt, lastChangedAt, version
            |FROM ProjectActivityPending ORDER BY lastChangedAt DESC, kind, itemId
            """.trimMargin(),
            0,
            {},
        ) { cursor ->
            ProjectActivityPending(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getLong(6)!!,
            )
        }

    /** Creates the pending entry when it is missing; updatePendingActivity then sets its fields. */
    public fun upsertPendingActivity(
        kind: String,
        itemId: String,
        title: String,
        action: String,
        firstChangedAt: Long,
        lastChangedAt: Long,
    ) {
        write(
            -1_069,
            """
            |INSERT OR IGNORE INTO ProjectActivityPending(kind, itemId, title, action, firstChangedAt, lastChangedAt)
            |VALUES (?, ?, ?, ?, ?, ?)
            """.trimMargin(),
            6,
            "ProjectActivityPending",
        ) {
            bindString(0, kind)
            bindString(1, itemId)
            bindString(2, title)
            bindString(3, action)
            bindLong(4, firstChangedAt)
            bindLong(5, lastChangedAt)
        }
    }

    public fun updatePendingActivity(
        title: String,
        action: String,
        lastChangedAt: Long,
        version: Long,
        kind: String,
        itemId: String,
    ) {
        write(
            -1_070,
            """
            |UPDATE ProjectActivityPending SET title = ?, action = ?, lastChangedAt = ?, version = ?
            |WHERE kind = ? AND itemId = ?
            """.trimMargin(),
            6,
            "ProjectActivityPending",
        ) {
            bindString(0, title)
            bindString(1, action)
            bindLong(2, lastChangedAt)
            bindLong(3, version)
            bindString(4, kind)
            bindString(5, itemId)
        }
    }

    /** Removes the entry only while it still has the reviewed version. */
    public fun deleteReviewedActivity(kind: String, itemId: String, version: Long) {
        write(
            -1_071,
            "DELETE FROM ProjectActivityPending WHERE kind = ? AND itemId = ? AND version = ?",
            3,
            "ProjectActivityPending",
        ) {
            bindString(0, kind)
            bindString(1, itemId)
            bindLong(2, version)
        }
    }

    public fun selectActivitySnapshots(): Query<ProjectActivitySnapshot> =
        query(
            -1_072,
            arrayOf("ProjectActivitySnapshot"),
            "SELECT kind, itemId, title, fingerprint FROM ProjectActivitySnapshot ORDER BY kind, itemId",
            0,
            {},
        ) { cursor ->
            ProjectActivitySnapshot(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
            )
        }

    public fun upsertActivitySnapshot(kind: String, itemId: String, title: String, fingerprint: String) {
        write(
            -1_073,
            "INSERT OR REPLACE INTO ProjectActivitySnapshot(kind, itemId, title, fingerprint) VALUES (?, ?, ?, ?)",
            4,
            "ProjectActivitySnapshot",
        ) {
            bindString(0, kind)
            bindString(1, itemId)
            bindString(2, title)
            bindString(3, fingerprint)
        }
    }

    public fun deleteActivitySnapshot(kind: String, itemId: String) {
        write(
            -1_074,
            "DELETE FROM ProjectActivitySnapshot WHERE kind = ? AND itemId = ?",
            2,
            "ProjectActivitySnapshot",
        ) {
            bindString(0, kind)
            bindString(1, itemId)
        }
    }

    // ---- Helpers ----

    private fun ensureOverviewRow(identifier: Int) {
        write(identifier, "INSERT OR IGNORE INTO ProjectOverviewState(id) VALUES (1)", 0, "ProjectOverviewState") {}
    }

    private fun write(
        identifier: Int,
        sql: String,
        parameters: Int,
        vararg tables: String,
        binder: SqlPreparedStatement.() -> Unit,
    ) {
        driver.execute(identifier, sql, parameters, binder)
        notifyQueries(identifier) { emit -> tables.forEach(emit) }
    }

    private fun <T : Any> query(
        identifier: Int,
        tables: Array<String>,
        sql: String,
        parameters: Int,
        binder: SqlPreparedStatement.() -> Unit,
        mapper: (SqlCursor) -> T,
    ): Query<T> = BoundQuery(identifier, tables, sql, parameters, binder, mapper)

    private inner class BoundQuery<out T : Any>(
        private val identifier: Int,
        private val tables: Array<String>,
        private val sql: String,
        private val parameters: Int,
        private val binder: SqlPreparedStatement.() -> Unit,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener(*tables, listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener(*tables, listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(identifier, sql, mapper, parameters, binder)

        override fun toString(): String = "SchemaQueries:$identifier"
    }

    private companion object {
        const val MAX_DECODE_BYTES = 1_048_576

        const val WORKFLOW_COLUMNS =
            "id, name, description, createdAt, updatedAt, runStartKind, runStartWorkerId, inputBindingsJson, " +
                "canvasItemsJson, canvasZoom, canvasCameraCenterX, canvasCameraCenterY, primaryOutputWorkerId, " +
                "primaryOutputPortId"

        const val PINNED_COLUMNS =
            "id, workflowId, sourceWorkflowId, sourceWorkflowName, runId, workerId, outputPortId, " +
                "artifactManifestId, path, runRelativePath, kind, formatJson, label, pinnedAt"

        const val WORKER_TEMPLATE_COLUMNS =
            "id, templateName, workerTypeId, displayName, configJson, workerPluginId, workerVersion, schemaHash, createdAt"

        const val WORKFLOW_TEMPLATE_COLUMNS =
            "id, templateName, description, workflowJson, workerCount, connectionCount, requiredWorkersJson, createdAt"

        const val SCHEDULE_COLUMNS =
            "id, workflowId, workflowNameSnapshot, name, triggerType, controlState, registrySyncState, " +
                "pendingRegistryOperationId, timezoneId, rulesJson, catchUpEnabled, catchUpMaxAgeSeconds, " +
                "overlapPolicy, notificationPolicyJson, scheduleRevision, rulesDigest, unattendedFanOutPolicyJson, " +
                "enabledAt, pausedAt, completedAt, deletedAt, createdAt, updatedAt"

        const val OCCURRENCE_COLUMNS =
            "id, scheduleId, workflowIdSnapshot, workflowNameSnapshot, plannedAt, windowStart, windowEnd, ruleIdsJson, previousPlannedAt, previousSuccessfulPlannedAt, status, reasonCode, safeDetail, absorbedIntoOccurrenceId, queueReason, dueAt, startedAt, finishedAt, late, catchUp, startAttemptCount, nextStartAttemptAt, runRequestId, runId, runRelativePath, workflowRevision, runSpecHash, triggerContextJson, source, delayMs, createdAt, updatedAt"

        fun occurrenceRow(cursor: SqlCursor): AutomationOccurrence =
            AutomationOccurrence(
                cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!,
                cursor.getLong(4)!!, cursor.getLong(5), cursor.getLong(6), cursor.getString(7)!!,
                cursor.getLong(8), cursor.getLong(9), cursor.getString(10)!!, cursor.getString(11),
                cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getLong(15),
                cursor.getLong(16), cursor.getLong(17), cursor.getLong(18)!!, cursor.getLong(19)!!,
                cursor.getLong(20)!!, cursor.getLong(21), cursor.getString(22), cursor.getString(23),
                cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27),
                cursor.getString(28)!!, cursor.getLong(29), cursor.getLong(30)!!, cursor.getLong(31)!!,
            )

        fun workflowRow(cursor: SqlCursor): Workflow =
            Workflow(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getLong(3)!!,
                cursor.getLong(4)!!,
                cursor.getString(5)!!,
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getDouble(9)!!,
                cursor.getDouble(10),
                cursor.getDouble(11),
                cursor.getString(12),
                cursor.getString(13),
            )

        fun pinnedRow(cursor: SqlCursor): PinnedArtifact =
            PinnedArtifact(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3),
                cursor.getString(4)!!,
                cursor.getString(5)!!,
                cursor.getString(6)!!,
                cursor.getString(7)!!,
                cursor.getString(8)!!,
                cursor.getString(9),
                cursor.getString(10)!!,
                cursor.getString(11),
                cursor.getString(12),
                cursor.getLong(13)!!,
            )

        fun workerTemplateRow(cursor: SqlCursor): WorkerTemplate =
            WorkerTemplate(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3),
                cursor.getString(4)!!,
                cursor.getString(5),
                cursor.getLong(6),
                cursor.getString(7),
                cursor.getLong(8)!!,
            )

        fun workflowTemplateRow(cursor: SqlCursor): WorkflowTemplate =
            WorkflowTemplate(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                cursor.getLong(4)!!,
                cursor.getLong(5)!!,
                cursor.getString(6)!!,
                cursor.getLong(7)!!,
            )

        fun scheduleRow(cursor: SqlCursor): AutomationSchedule =
            AutomationSchedule(
                cursor.getString(0)!!,
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                cursor.getString(4)!!,
                cursor.getString(5)!!,
                cursor.getString(6)!!,
                cursor.getString(7),
                cursor.getString(8)!!,
                cursor.getString(9)!!,
                cursor.getLong(10)!!,
                cursor.getLong(11)!!,
                cursor.getString(12)!!,
                cursor.getString(13)!!,
                cursor.getLong(14)!!,
                cursor.getString(15)!!,
                cursor.getString(16),
                cursor.getLong(17),
                cursor.getLong(18),
                cursor.getLong(19),
                cursor.getLong(20),
                cursor.getLong(21)!!,
                cursor.getLong(22)!!,
            )
    }
}
