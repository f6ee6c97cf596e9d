/*
 * Sets up the automation store on top of a SqlDriver. The class inherits transaction handling from
 * TransacterImpl and builds one queries object on the same driver. Its nested Schema object
 * reports version 1 and creates six tables and six indexes. Every statement uses IF NOT EXISTS, so
 * running create against a database that already has these objects leaves their existing rows
 * untouched. Migration has no steps at this version and returns at once.
 */
package com.quameren.desktop.automation.generated

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.quameren.desktop.automation.AutomationDatabase
import com.quameren.desktop.automation2.AutomationSchemaQueries

@Suppress(
    "ABSTRACT_SUPERTYPE_MUST_BE_ANNOTATED_WITH_ANNOTATIONS_DEFINED_IN_KOTLIN",
    "REDUNDANT_VISIBILITY_MODIFIER",
    "UnusedImport",
    "PARAMETER_NAME_CHANGED_ON_OVERRIDE",
)
/**
 * Both the inherited transacter and the queries object get the same driver, so queries and
 * transactions use one driver.
 */
internal class AutomationDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver),
    AutomationDatabase {
    /**
     * This is built once in the constructor and kept for the lifetime of the instance.
     */
    override val queries: AutomationSchemaQueries = AutomationSchemaQueries(driver)

    /**
     * The version of 1 is the number a caller compares with a stored version when it chooses
     * between create and migrate.
     */
    public object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long
            get() = 1

        // Creation is delegated to createTables, so both entry points run the same statements and
        // both return QueryResult.Unit.
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> =
            AutomationDatabaseImpl.Schema.createTables(driver)

        // The statements run one after another in the order written. Each call passes a null
        // identifier and a parameter count of 0, because none of the statements binds values. A
        // failing statement throws from driver.execute, and any statements after it do not run.
        fun createTables(driver: SqlDriver): QueryResult.Value<Unit> {
            // The composite primary key allows one row per scheduleId within a project.
            // Registering the same pair twice fails, unless the insert query has its own conflict
            // clause. Only healthReasonCode and nextPlannedAt may be null.
            driver.execute(null, """
                |CREATE TABLE IF NOT EXISTS AutomationRegistration (
                |    projectId TEXT NOT NULL,
                |    scheduleId TEXT NOT NULL,
                |    workflowId TEXT NOT NULL,
                |    projectName TEXT NOT NULL,
                |    workflowName TEXT NOT NULL,
                |    scheduleName TEXT NOT NULL,
                |    projectLocation TEXT NOT NULL,
                |    scheduleRevision INTEGER NOT NULL,
                |    rulesDigest TEXT NOT NULL,
                |    timezoneId TEXT NOT NULL,
                |    rulesJson TEXT NOT NULL,
                |    catchUpEnabled INTEGER NOT NULL,
                |    catchUpMaxAgeSeconds INTEGER NOT NULL,
                |    overlapPolicy TEXT NOT NULL,
                |    notificationPolicyJson TEXT NOT NULL,
                |    controlState TEXT NOT NULL,
                |    healthState TEXT NOT NULL,
                |    healthReasonCode TEXT,
                |    nextPlannedAt INTEGER,
                |    operationId TEXT NOT NULL,
                |    synchronizedAt INTEGER NOT NULL,
                |    refreshedAt INTEGER NOT NULL,
                |    PRIMARY KEY (projectId, scheduleId)
                |)
                """.trimMargin(), 0)
            // UNIQUE on (projectId, scheduleId, plannedAt) rejects a second occurrence for the
            // same schedule at the same instant. The foreign key points at the registration's
            // composite key. In SQLite, ON DELETE CASCADE removes these rows only when foreign key
            // enforcement is switched on for the connection.
            driver.execute(null, """
                |CREATE TABLE IF NOT EXISTS AutomationPendingOccurrence (
                |    occurrenceId TEXT PRIMARY KEY NOT NULL,
                |    projectId TEXT NOT NULL,
                |    scheduleId TEXT NOT NULL,
                |    plannedAt INTEGER NOT NULL,
                |    windowStart INTEGER,
                |    windowEnd INTEGER,
                |    ruleIdsJson TEXT NOT NULL,
                |    status TEXT NOT NULL,
                |    reasonCode TEXT,
                |    absorbedIntoOccurrenceId TEXT,
                |    claimOwner TEXT,
                |    claimExpiresAt INTEGER,
                |    createdAt INTEGER NOT NULL,
                |    updatedAt INTEGER NOT NULL,
                |    UNIQUE (projectId, scheduleId, plannedAt),
                |    FOREIGN KEY (projectId, scheduleId)
                |        REFERENCES AutomationRegistration(projectId, scheduleId) ON DELETE CASCADE
                |)
                """.trimMargin(), 0)
            // This table has no foreign key, so operation rows stay behind after their
            // registration is deleted.
            driver.execute(null, """
                |CREATE TABLE IF NOT EXISTS AutomationRegistryOperation (
                |    operationId TEXT PRIMARY KEY NOT NULL,
                |    projectId TEXT NOT NULL,
                |    scheduleId TEXT NOT NULL,
                |    scheduleRevision INTEGER NOT NULL,
                |    rulesDigest TEXT NOT NULL,
                |    operationType TEXT NOT NULL,
                |    status TEXT NOT NULL,
                |    safeReasonCode TEXT,
                |    createdAt INTEGER NOT NULL,
                |    updatedAt INTEGER NOT NULL
                |)
                """.trimMargin(), 0)
            // The primary key together with CHECK (singletonId = 1) limits the table to at most
            // one row. An insert with singletonId 2 fails the check, and a second insert with 1
            // fails the key. If an insert leaves out pauseAll, it is stored as 0.
            driver.execute(null, """
                |CREATE TABLE IF NOT EXISTS AutomationDeviceState (
                |    singletonId INTEGER PRIMARY KEY NOT NULL CHECK (singletonId = 1),
                |    deviceId TEXT NOT NULL,
                |    pauseAll INTEGER NOT NULL DEFAULT 0,
                |    runtimeInstanceId TEXT,
                |    heartbeatAt INTEGER,
                |    reconciliationCursor TEXT,
                |    updatedAt INTEGER NOT NULL
                |)
                """.trimMargin(), 0)
            // scheduleId and occurrenceId are nullable and have no foreign keys, so a task can
            // exist without any schedule or occurrence. startedAt and finishedAt remain null until
            // they are set.
            driver.execute(null, """
                |CREATE TABLE IF NOT EXISTS RunTask (
                |    runRequestId TEXT PRIMARY KEY NOT NULL,
                |    projectId TEXT NOT NULL,
                |    workflowId TEXT NOT NULL,
                |    source TEXT NOT NULL,
                |    sourceClient TEXT,
                |    scheduleId TEXT,
                |    occurrenceId TEXT,
                |    status TEXT NOT NULL,
                |    reasonCode TEXT,
                |    runId TEXT,
                |    runRelativePath TEXT,
                |    workflowRevision TEXT,
                |    runSpecHash TEXT,
                |    createdAt INTEGER NOT NULL,
                |    updatedAt INTEGER NOT NULL,
                |    startedAt INTEGER,
                |    finishedAt INTEGER
                |)
                """.trimMargin(), 0)
            driver.execute(null, """
                |CREATE TABLE IF NOT EXISTS AutomationNotificationDelivery (
                |    notificationKey TEXT PRIMARY KEY NOT NULL,
                |    projectId TEXT NOT NULL,
                |    scheduleId TEXT NOT NULL,
                |    reasonCode TEXT NOT NULL,
                |    lastDeliveredAt INTEGER NOT NULL,
                |    suppressedCount INTEGER NOT NULL,
                |    updatedAt INTEGER NOT NULL
                |)
                """.trimMargin(), 0)
            // Equality on controlState comes first, so lookups for one state can range over or
            // sort by nextPlannedAt within that state.
            driver.execute(null, """
                |CREATE INDEX IF NOT EXISTS idx_registration_next_due
                |ON AutomationRegistration(controlState, nextPlannedAt)
                """.trimMargin(), 0)
            // Supports filtering occurrences by status and ordering them by plannedAt.
            driver.execute(null, """
                |CREATE INDEX IF NOT EXISTS idx_pending_occurrence_status
                |ON AutomationPendingOccurrence(status, plannedAt)
                """.trimMargin(), 0)
            // Supports finding operations in a given status, ordered by updatedAt.
            driver.execute(null, """
                |CREATE INDEX IF NOT EXISTS idx_registry_operation_status
                |ON AutomationRegistryOperation(status, updatedAt)
                """.trimMargin(), 0)
            // Supports finding tasks in a given status, oldest createdAt first.
            driver.execute(null, """
                |CREATE INDEX IF NOT EXISTS idx_run_task_active
                |ON RunTask(status, createdAt)
                """.trimMargin(), 0)
            // The descending createdAt lets newest-first listings for one workflow read the index
            // in order.
            driver.execute(null, """
                |CREATE INDEX IF NOT EXISTS idx_run_task_workflow
                |ON RunTask(projectId, workflowId, createdAt DESC)
                """.trimMargin(), 0)
            // Supports lookups of delivery rows for one schedule.
            driver.execute(null, """
                |CREATE INDEX IF NOT EXISTS idx_notification_schedule
                |ON AutomationNotificationDelivery(projectId, scheduleId)
                """.trimMargin(), 0)
            return QueryResult.Unit
        }

        // Forwards to migrateSchema with the same arguments. At version 1 that call ignores the
        // callbacks and changes nothing.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = AutomationDatabaseImpl.Schema.migrateSchema(driver, oldVersion,
                newVersion, *callbacks)

        // Schema version 1 has no migration steps.
        fun migrateSchema(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }
}
