/*
 * Defines the database implementation and its schema for a SQLDelight database running over an
 * SqlDriver. Two extension members on KClass<IpekDatabase> let callers get the schema object and
 * build instances without seeing the private implementation class. Each instance passes its driver
 * both to TransacterImpl, which provides transactions, and to a SchemaQueries object, so both work
 * through the same driver. The Schema object creates all tables first and then their indexes, and
 * it reports version 1. Its migrate changes nothing.
 */
package com.quameren.desktop.database.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.quameren.desktop.database.IpekDatabase
import com.quameren.desktop.database.SchemaQueries

import kotlin.reflect.KClass

/**
 * Returns the single Schema object on every access. Callers use it to create the tables through
 * IpekDatabase::class.
 */
internal val KClass<IpekDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = IpekDatabaseImpl.Schema

/**
 * Builds a new database object on each call. It keeps no cache, so two calls with the same driver
 * give two objects that share that driver.
 */
internal fun KClass<IpekDatabase>.newInstance(driver: SqlDriver): IpekDatabase =
    IpekDatabaseImpl(driver)

/**
 * Kept private so outside code reaches it only through the IpekDatabase interface and the two
 * extension members above.
 */
private class IpekDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), IpekDatabase {
  // Built once per database instance with the same driver the transacter uses.
  override val schemaQueries: SchemaQueries = SchemaQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Because migrate does nothing, raising this number alone would not change an existing
    // database. CREATE TABLE IF NOT EXISTS in create also skips tables that already exist, so new
    // columns would not be added to them.
    override val version: Long
      get() = 1

    // Runs the statements one by one in the order shown, each with a null identifier and zero
    // bound parameters. Tables named in foreign keys come before the tables that point to them,
    // and every index comes after its table. Every statement uses IF NOT EXISTS, so running create
    // on a database that already has these objects leaves them unchanged.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A row that omits runStartKind gets 'WORKFLOW_START', and one that omits canvasZoom gets
      // 1.0. The JSON columns and camera centre may be NULL.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS Workflow (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    name TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    runStartKind TEXT NOT NULL DEFAULT 'WORKFLOW_START',
          |    runStartWorkerId TEXT,
          |    inputBindingsJson TEXT,
          |    canvasItemsJson TEXT,
          |    canvasZoom REAL NOT NULL DEFAULT 1.0,
          |    canvasCameraCenterX REAL,
          |    canvasCameraCenterY REAL,
          |    primaryOutputWorkerId TEXT,
          |    primaryOutputPortId TEXT
          |)
          """.trimMargin(), 0)
      // Each worker row must name an existing Workflow. The cascade rule removes a workflow's
      // workers when the workflow is deleted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS WorkerInstance (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    workflowId TEXT NOT NULL,
          |    workerTypeId TEXT NOT NULL,
          |    configJson TEXT NOT NULL,
          |    displayName TEXT,
          |    workerPluginId TEXT,
          |    workerVersion INTEGER,
          |    schemaHash TEXT,
          |    configSnapshotsJson TEXT,
          |    FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Unlike the other tables with one key column, the id here is an auto-incremented integer,
      // not text. A connection row is removed when its workflow or either endpoint worker is
      // deleted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS WorkflowConnection (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    workflowId TEXT NOT NULL,
          |    fromWorkerId TEXT NOT NULL,
          |    toWorkerId TEXT NOT NULL,
          |    fromOutputPortId TEXT NOT NULL,
          |    toInputPortId TEXT NOT NULL,
          |    FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE,
          |    FOREIGN KEY (fromWorkerId) REFERENCES WorkerInstance(id) ON DELETE CASCADE,
          |    FOREIGN KEY (toWorkerId) REFERENCES WorkerInstance(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS WorkflowControl (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    workflowId TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    definitionVersion INTEGER NOT NULL,
          |    definitionJson TEXT NOT NULL,
          |    FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The CHECK requires exactly one target. With toWorkerId set and toControlId NULL, it
      // compares true <> false and passes. With both set it compares true <> true, and with both
      // NULL false <> false, so those rows are rejected.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS WorkflowControlConnection (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    workflowId TEXT NOT NULL,
          |    fromControlId TEXT NOT NULL,
          |    fromPathId TEXT,
          |    toWorkerId TEXT,
          |    toControlId TEXT,
          |    CHECK ((toWorkerId IS NOT NULL) <> (toControlId IS NOT NULL)),
          |    FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE,
          |    FOREIGN KEY (fromControlId) REFERENCES WorkflowControl(id) ON DELETE CASCADE,
          |    FOREIGN KEY (toWorkerId) REFERENCES WorkerInstance(id) ON DELETE CASCADE,
          |    FOREIGN KEY (toControlId) REFERENCES WorkflowControl(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // routeId and joinId both point at WorkflowControl rows, and deleting either one removes the
      // group.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS WorkflowExclusiveInputGroup (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    workflowId TEXT NOT NULL,
          |    routeId TEXT NOT NULL,
          |    joinId TEXT NOT NULL,
          |    targetWorkerId TEXT NOT NULL,
          |    targetInputPortId TEXT NOT NULL,
          |    sourcesJson TEXT NOT NULL,
          |    FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE,
          |    FOREIGN KEY (routeId) REFERENCES WorkflowControl(id) ON DELETE CASCADE,
          |    FOREIGN KEY (joinId) REFERENCES WorkflowControl(id) ON DELETE CASCADE,
          |    FOREIGN KEY (targetWorkerId) REFERENCES WorkerInstance(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Only workflowId has a foreign key. sourceWorkflowId, runId, workerId and
      // artifactManifestId are plain text, so deleting the records they name does not remove the
      // pin.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS PinnedArtifact (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    workflowId TEXT NOT NULL,
          |    sourceWorkflowId TEXT NOT NULL,
          |    sourceWorkflowName TEXT,
          |    runId TEXT NOT NULL,
          |    workerId TEXT NOT NULL,
          |    outputPortId TEXT NOT NULL,
          |    artifactManifestId TEXT NOT NULL,
          |    path TEXT NOT NULL,
          |    runRelativePath TEXT,
          |    kind TEXT NOT NULL,
          |    formatJson TEXT,
          |    label TEXT,
          |    pinnedAt INTEGER NOT NULL,
          |    FOREIGN KEY (workflowId) REFERENCES Workflow(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // This table has no foreign key to Workflow, and workflowNameSnapshot keeps its own copy of
      // the name. deletedAt marks a schedule as deleted while the row stays in the table.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AutomationSchedule (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    workflowId TEXT NOT NULL,
          |    workflowNameSnapshot TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    triggerType TEXT NOT NULL,
          |    controlState TEXT NOT NULL,
          |    registrySyncState TEXT NOT NULL,
          |    pendingRegistryOperationId TEXT,
          |    timezoneId TEXT NOT NULL,
          |    rulesJson TEXT NOT NULL,
          |    catchUpEnabled INTEGER NOT NULL,
          |    catchUpMaxAgeSeconds INTEGER NOT NULL,
          |    overlapPolicy TEXT NOT NULL,
          |    notificationPolicyJson TEXT NOT NULL,
          |    scheduleRevision INTEGER NOT NULL,
          |    rulesDigest TEXT NOT NULL,
          |    unattendedFanOutPolicyJson TEXT,
          |    enabledAt INTEGER,
          |    pausedAt INTEGER,
          |    completedAt INTEGER,
          |    deletedAt INTEGER,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The foreign keys here have no cascade rule. absorbedIntoOccurrenceId points back into this
      // same table. The flags late and catchUp, and startAttemptCount, start at 0 when they are
      // omitted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AutomationOccurrence (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    scheduleId TEXT NOT NULL,
          |    workflowIdSnapshot TEXT NOT NULL,
          |    workflowNameSnapshot TEXT NOT NULL,
          |    plannedAt INTEGER NOT NULL,
          |    windowStart INTEGER,
          |    windowEnd INTEGER,
          |    ruleIdsJson TEXT NOT NULL,
          |    previousPlannedAt INTEGER,
          |    previousSuccessfulPlannedAt INTEGER,
          |    status TEXT NOT NULL,
          |    reasonCode TEXT,
          |    safeDetail TEXT,
          |    absorbedIntoOccurrenceId TEXT,
          |    queueReason TEXT,
          |    dueAt INTEGER,
          |    startedAt INTEGER,
          |    finishedAt INTEGER,
          |    late INTEGER NOT NULL DEFAULT 0,
          |    catchUp INTEGER NOT NULL DEFAULT 0,
          |    startAttemptCount INTEGER NOT NULL DEFAULT 0,
          |    nextStartAttemptAt INTEGER,
          |    runRequestId TEXT,
          |    runId TEXT,
          |    runRelativePath TEXT,
          |    workflowRevision TEXT,
          |    runSpecHash TEXT,
          |    triggerContextJson TEXT,
          |    source TEXT NOT NULL,
          |    delayMs INTEGER,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    FOREIGN KEY (scheduleId) REFERENCES AutomationSchedule(id),
          |    FOREIGN KEY (absorbedIntoOccurrenceId) REFERENCES AutomationOccurrence(id)
          |)
          """.trimMargin(), 0)
      // Audit rows point at their schedule without a cascade rule.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AutomationAuditEvent (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    scheduleId TEXT NOT NULL,
          |    eventType TEXT NOT NULL,
          |    actorType TEXT NOT NULL,
          |    actorClient TEXT,
          |    operationId TEXT,
          |    fromRevision INTEGER,
          |    toRevision INTEGER,
          |    safeSummaryJson TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    FOREIGN KEY (scheduleId) REFERENCES AutomationSchedule(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS WorkerTemplate (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    templateName TEXT NOT NULL,
          |    workerTypeId TEXT NOT NULL,
          |    displayName TEXT,
          |    configJson TEXT NOT NULL,
          |    workerPluginId TEXT,
          |    workerVersion INTEGER,
          |    schemaHash TEXT,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS WorkflowTemplate (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    templateName TEXT NOT NULL,
          |    description TEXT NOT NULL,
          |    workflowJson TEXT NOT NULL,
          |    workerCount INTEGER NOT NULL,
          |    connectionCount INTEGER NOT NULL,
          |    requiredWorkersJson TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS AssistantMemory (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    key TEXT NOT NULL,
          |    value TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    updatedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // CHECK (id = 1) allows only the key 1, so the table holds at most one row. Defaults give a
      // collapsed panel, a split of 0.4 and version 0.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ProjectOverviewState (
          |    id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1),
          |    detailsExpanded INTEGER NOT NULL DEFAULT 0,
          |    splitFraction REAL NOT NULL DEFAULT 0.4,
          |    lastReviewedAt INTEGER,
          |    activityInitialized INTEGER NOT NULL DEFAULT 0,
          |    activityVersion INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The composite key keeps one snapshot row per (kind, itemId). Inserting the same pair twice
      // breaks the key.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ProjectActivitySnapshot (
          |    kind TEXT NOT NULL,
          |    itemId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    fingerprint TEXT NOT NULL,
          |    PRIMARY KEY (kind, itemId)
          |)
          """.trimMargin(), 0)
      // Same one-row-per-(kind, itemId) key as the snapshot table. version starts at 1 when it is
      // omitted.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS ProjectActivityPending (
          |    kind TEXT NOT NULL,
          |    itemId TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    action TEXT NOT NULL,
          |    firstChangedAt INTEGER NOT NULL,
          |    lastChangedAt INTEGER NOT NULL,
          |    version INTEGER NOT NULL DEFAULT 1,
          |    PRIMARY KEY (kind, itemId)
          |)
          """.trimMargin(), 0)
      // Per-workflow indexes follow, so rows for one workflow can be found without scanning the
      // whole table.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_worker_instance_workflow ON WorkerInstance(workflowId)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_workflow_connection_workflow ON WorkflowConnection(workflowId)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_workflow_control_workflow ON WorkflowControl(workflowId)", 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_workflow_control_connection_workflow
          |ON WorkflowControlConnection(workflowId)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_workflow_exclusive_input_group_workflow
          |ON WorkflowExclusiveInputGroup(workflowId)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pinned_artifact_workflow ON PinnedArtifact(workflowId)", 0)
      // The column order matters. The index helps lookups that filter on sourceWorkflowId first,
      // then optionally on runId, workerId and outputPortId in that order.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pinned_artifact_source ON PinnedArtifact(sourceWorkflowId, runId, workerId, outputPortId)", 0)
      // Leads with runId, so it serves lookups by run and does not need sourceWorkflowId.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_pinned_artifact_ref ON PinnedArtifact(runId, workerId, outputPortId, artifactManifestId)", 0)
      // This partial unique index allows at most one schedule per workflow whose deletedAt is
      // NULL. Example: workflow W may have one schedule with deletedAt set and one with NULL.
      // Inserting a second row for W with NULL fails.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS idx_automation_schedule_active_workflow
          |ON AutomationSchedule(workflowId) WHERE deletedAt IS NULL
          """.trimMargin(), 0)
      // Serves lookups of schedules by sync state, ordered by updatedAt.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_automation_schedule_sync
          |ON AutomationSchedule(registrySyncState, updatedAt)
          """.trimMargin(), 0)
      // Allows one occurrence per schedule per plannedAt value, so inserting the same pair again
      // fails.
      driver.execute(null, """
          |CREATE UNIQUE INDEX IF NOT EXISTS idx_automation_occurrence_planned
          |ON AutomationOccurrence(scheduleId, plannedAt)
          """.trimMargin(), 0)
      // Indexed on (status, dueAt), so lookups can filter on status and then on dueAt.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_automation_occurrence_status_due
          |ON AutomationOccurrence(status, dueAt)
          """.trimMargin(), 0)
      // plannedAt is stored descending so a workflow's newest occurrences come first in the index.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_automation_occurrence_workflow_history
          |ON AutomationOccurrence(workflowIdSnapshot, plannedAt DESC)
          """.trimMargin(), 0)
      // Lists a schedule's audit events newest first.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_automation_audit_schedule
          |ON AutomationAuditEvent(scheduleId, createdAt DESC)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_worker_template_created ON WorkerTemplate(createdAt)", 0)
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_workflow_template_created ON WorkflowTemplate(createdAt)", 0)
      // This index is not unique, so several AssistantMemory rows may share the same key.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_assistant_memory_key ON AssistantMemory(key)", 0)
      // Sends back the library's shared Unit result. All the work happens in the driver calls
      // above.
      return QueryResult.Unit
    }

    // Returns at once. It ignores oldVersion and newVersion and never calls the AfterVersion
    // callbacks, so no table, column or index changes here.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
