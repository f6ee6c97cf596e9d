/*
 * Reads and writes the SQLite state of a scheduling system through SQLDelight: run tasks, schedule
 * registrations, pending occurrences, registry operations, notification delivery records and one
 * device-state row. Most reads come in pairs. A generic method decodes each cursor row by column
 * index into a caller's mapper, and a select method passes a record constructor as that mapper.
 * Parameterised reads use private inner Query classes that bind their arguments and listen on one
 * table, while fixed reads use the library's Query factory. Each write executes one statement and
 * then notifies listeners of named tables, so live queries re-run. Guarded updates report success
 * only through selectChangeCount.
 */
package com.quameren.desktop.automation2

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which holds the driver used by every method here and provides
 * transaction and notifyQueries. Wrapping a read, a guarded write and selectChangeCount in one
 * transaction keeps them on one connection and in one atomic unit. Inside a transaction, table
 * notifications are delivered when it ends rather than after each statement.
 */
public class AutomationSchemaQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a live query for the RunTask row whose runRequestId equals the argument. The lambda
   * reads the 17 columns by position, in the same order as the SELECT list in RunTaskByIdQuery, so
   * reordering either side breaks the mapping. Positions 0–3, 7, 13 and 14 are asserted non-null
   * with !!, so a NULL stored there throws NullPointerException during mapping; the other
   * positions pass null through.
   */
  public fun <T : Any> queryRunTaskById(runRequestId: String, mapper: (
    runRequestId: String,
    projectId: String,
    workflowId: String,
    source: String,
    sourceClient: String?,
    scheduleId: String?,
    occurrenceId: String?,
    status: String,
    reasonCode: String?,
    runId: String?,
    runRelativePath: String?,
    workflowRevision: String?,
    runSpecHash: String?,
    createdAt: Long,
    updatedAt: Long,
    startedAt: Long?,
    finishedAt: Long?,
  ) -> T): Query<T> = RunTaskByIdQuery(runRequestId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Maps the by-id query straight into RunTaskRecord. The lambda's first parameter is named
   * runRequestId_ because runRequestId is already the method's argument; it carries the value read
   * from the row, which equals the argument for any matching row.
   */
  public fun selectRunTaskById(runRequestId: String): Query<RunTaskRecord> = queryRunTaskById(runRequestId) { runRequestId_, projectId, workflowId, source, sourceClient, scheduleId, occurrenceId, status, reasonCode, runId, runRelativePath, workflowRevision, runSpecHash, createdAt, updatedAt, startedAt, finishedAt ->
    RunTaskRecord(
      runRequestId_,
      projectId,
      workflowId,
      source,
      sourceClient,
      scheduleId,
      occurrenceId,
      status,
      reasonCode,
      runId,
      runRelativePath,
      workflowRevision,
      runSpecHash,
      createdAt,
      updatedAt,
      startedAt,
      finishedAt
    )
  }

  /**
   * Lists run tasks whose status is one of the five listed values, oldest createdAt first, through
   * the caller's mapper. The statement has no parameters, so it uses the factory form with fixed
   * SQL. It listens on RunTask, so any write that notifies RunTask re-runs it. A task with any
   * status outside the list is left out, and an empty table yields an empty list.
   */
  public fun <T : Any> mapIncompleteRunTasks(mapper: (
    runRequestId: String,
    projectId: String,
    workflowId: String,
    source: String,
    sourceClient: String?,
    scheduleId: String?,
    occurrenceId: String?,
    status: String,
    reasonCode: String?,
    runId: String?,
    runRelativePath: String?,
    workflowRevision: String?,
    runSpecHash: String?,
    createdAt: Long,
    updatedAt: Long,
    startedAt: Long?,
    finishedAt: Long?,
  ) -> T): Query<T> = Query(-2145509534, arrayOf("RunTask"), driver, "AutomationSchema.sq",
      "selectIncompleteRunTasks",
      """
      |SELECT RunTask.runRequestId, RunTask.projectId, RunTask.workflowId, RunTask.source, RunTask.sourceClient, RunTask.scheduleId, RunTask.occurrenceId, RunTask.status, RunTask.reasonCode, RunTask.runId, RunTask.runRelativePath, RunTask.workflowRevision, RunTask.runSpecHash, RunTask.createdAt, RunTask.updatedAt, RunTask.startedAt, RunTask.finishedAt FROM RunTask
      |WHERE status IN ('QUEUED', 'PREPARING', 'STARTING', 'RUNNING', 'CANCELLING')
      |ORDER BY createdAt
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getLong(16)
    )
  }

  /**
   * Record-building form of mapIncompleteRunTasks. Arguments reach RunTaskRecord positionally, so
   * its constructor order must match the mapper's parameter order.
   */
  public fun selectIncompleteRunTasks(): Query<RunTaskRecord> = mapIncompleteRunTasks { runRequestId, projectId, workflowId, source, sourceClient, scheduleId, occurrenceId, status, reasonCode, runId, runRelativePath, workflowRevision, runSpecHash, createdAt, updatedAt, startedAt, finishedAt ->
    RunTaskRecord(
      runRequestId,
      projectId,
      workflowId,
      source,
      sourceClient,
      scheduleId,
      occurrenceId,
      status,
      reasonCode,
      runId,
      runRelativePath,
      workflowRevision,
      runSpecHash,
      createdAt,
      updatedAt,
      startedAt,
      finishedAt
    )
  }

  /**
   * Live query for one AutomationNotificationDelivery row by notificationKey. All seven columns
   * are asserted non-null, so a NULL in any of them throws during mapping; suppressedCount and
   * both timestamps arrive as Long.
   */
  public fun <T : Any> queryNotificationDelivery(notificationKey: String, mapper: (
    notificationKey: String,
    projectId: String,
    scheduleId: String,
    reasonCode: String,
    lastDeliveredAt: Long,
    suppressedCount: Long,
    updatedAt: Long,
  ) -> T): Query<T> = NotificationDeliveryQuery(notificationKey) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Wraps the delivery query in AutomationNotificationDelivery records. With executeAsOneOrNull, a
   * key that has no row gives null rather than an error.
   */
  public fun selectNotificationDelivery(notificationKey: String): Query<AutomationNotificationDelivery>
      = queryNotificationDelivery(notificationKey) { notificationKey_, projectId, scheduleId,
      reasonCode, lastDeliveredAt, suppressedCount, updatedAt ->
    AutomationNotificationDelivery(
      notificationKey_,
      projectId,
      scheduleId,
      reasonCode,
      lastDeliveredAt,
      suppressedCount,
      updatedAt
    )
  }

  /**
   * Reads the device-state row, which the SQL pins to singletonId = 1, so the result has at most
   * one row. The query is empty until ensureDeviceState has inserted that row. pauseAll comes back
   * as a Long, which ensureDeviceState starts at 0. runtimeInstanceId, heartbeatAt and
   * reconciliationCursor may be NULL, for example after clearDeviceRuntimeInstance.
   */
  public fun <T : Any> mapDeviceState(mapper: (
    singletonId: Long,
    deviceId: String,
    pauseAll: Long,
    runtimeInstanceId: String?,
    heartbeatAt: Long?,
    reconciliationCursor: String?,
    updatedAt: Long,
  ) -> T): Query<T> = Query(-656822566, arrayOf("AutomationDeviceState"), driver,
      "AutomationSchema.sq", "selectDeviceState",
      """
      |SELECT AutomationDeviceState.singletonId, AutomationDeviceState.deviceId, AutomationDeviceState.pauseAll, AutomationDeviceState.runtimeInstanceId, AutomationDeviceState.heartbeatAt, AutomationDeviceState.reconciliationCursor, AutomationDeviceState.updatedAt FROM AutomationDeviceState WHERE singletonId = 1
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  /**
   * Record form of the device-state read. It listens on AutomationDeviceState, so the ensure and
   * update methods for that table re-trigger it.
   */
  public fun selectDeviceState(): Query<AutomationDeviceState> = mapDeviceState { singletonId,
      deviceId, pauseAll, runtimeInstanceId, heartbeatAt, reconciliationCursor, updatedAt ->
    AutomationDeviceState(
      singletonId,
      deviceId,
      pauseAll,
      runtimeInstanceId,
      heartbeatAt,
      reconciliationCursor,
      updatedAt
    )
  }

  /**
   * Live query for one registration by the pair (projectId, scheduleId). It decodes 22 columns;
   * only healthReasonCode (17) and nextPlannedAt (18) may be NULL, and every other position is
   * asserted with !!. catchUpEnabled comes back as a Long because it is stored with bindLong.
   */
  public fun <T : Any> queryRegistrationByKey(
    projectId: String,
    scheduleId: String,
    mapper: (
      projectId: String,
      scheduleId: String,
      workflowId: String,
      projectName: String,
      workflowName: String,
      scheduleName: String,
      projectLocation: String,
      scheduleRevision: Long,
      rulesDigest: String,
      timezoneId: String,
      rulesJson: String,
      catchUpEnabled: Long,
      catchUpMaxAgeSeconds: Long,
      overlapPolicy: String,
      notificationPolicyJson: String,
      controlState: String,
      healthState: String,
      healthReasonCode: String?,
      nextPlannedAt: Long?,
      operationId: String,
      synchronizedAt: Long,
      refreshedAt: Long,
    ) -> T,
  ): Query<T> = RegistrationQuery(projectId, scheduleId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Builds AutomationRegistration records from the keyed query. The trailing underscores on
   * projectId_ and scheduleId_ avoid shadowing the method arguments; they carry the row's values.
   */
  public fun selectRegistrationByKey(projectId: String, scheduleId: String):
      Query<AutomationRegistration> = queryRegistrationByKey(projectId, scheduleId) { projectId_,
      scheduleId_, workflowId, projectName, workflowName, scheduleName, projectLocation,
      scheduleRevision, rulesDigest, timezoneId, rulesJson, catchUpEnabled, catchUpMaxAgeSeconds,
      overlapPolicy, notificationPolicyJson, controlState, healthState, healthReasonCode,
      nextPlannedAt, operationId, synchronizedAt, refreshedAt ->
    AutomationRegistration(
      projectId_,
      scheduleId_,
      workflowId,
      projectName,
      workflowName,
      scheduleName,
      projectLocation,
      scheduleRevision,
      rulesDigest,
      timezoneId,
      rulesJson,
      catchUpEnabled,
      catchUpMaxAgeSeconds,
      overlapPolicy,
      notificationPolicyJson,
      controlState,
      healthState,
      healthReasonCode,
      nextPlannedAt,
      operationId,
      synchronizedAt,
      refreshedAt
    )
  }

  /**
   * Lists every registration regardless of controlState, most recently refreshed first
   * (refreshedAt DESC). updateRegistrationHealth and a successful updateRegistrationPlan both set
   * refreshedAt, so either call moves that row to the top of this list.
   */
  public fun <T : Any> mapAutomationRegistrations(mapper: (
    projectId: String,
    scheduleId: String,
    workflowId: String,
    projectName: String,
    workflowName: String,
    scheduleName: String,
    projectLocation: String,
    scheduleRevision: Long,
    rulesDigest: String,
    timezoneId: String,
    rulesJson: String,
    catchUpEnabled: Long,
    catchUpMaxAgeSeconds: Long,
    overlapPolicy: String,
    notificationPolicyJson: String,
    controlState: String,
    healthState: String,
    healthReasonCode: String?,
    nextPlannedAt: Long?,
    operationId: String,
    synchronizedAt: Long,
    refreshedAt: Long,
  ) -> T): Query<T> = Query(74281858, arrayOf("AutomationRegistration"), driver,
      "AutomationSchema.sq", "selectAutomationRegistrations",
      """
      |SELECT AutomationRegistration.projectId, AutomationRegistration.scheduleId, AutomationRegistration.workflowId, AutomationRegistration.projectName, AutomationRegistration.workflowName, AutomationRegistration.scheduleName, AutomationRegistration.projectLocation, AutomationRegistration.scheduleRevision, AutomationRegistration.rulesDigest, AutomationRegistration.timezoneId, AutomationRegistration.rulesJson, AutomationRegistration.catchUpEnabled, AutomationRegistration.catchUpMaxAgeSeconds, AutomationRegistration.overlapPolicy, AutomationRegistration.notificationPolicyJson, AutomationRegistration.controlState, AutomationRegistration.healthState, AutomationRegistration.healthReasonCode, AutomationRegistration.nextPlannedAt, AutomationRegistration.operationId, AutomationRegistration.synchronizedAt, AutomationRegistration.refreshedAt FROM AutomationRegistration ORDER BY refreshedAt DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Record form of the full registration listing; the mapper passes all 22 values positionally
   * into AutomationRegistration.
   */
  public fun selectAutomationRegistrations(): Query<AutomationRegistration> =
      mapAutomationRegistrations { projectId, scheduleId, workflowId, projectName, workflowName,
      scheduleName, projectLocation, scheduleRevision, rulesDigest, timezoneId, rulesJson,
      catchUpEnabled, catchUpMaxAgeSeconds, overlapPolicy, notificationPolicyJson, controlState,
      healthState, healthReasonCode, nextPlannedAt, operationId, synchronizedAt, refreshedAt ->
    AutomationRegistration(
      projectId,
      scheduleId,
      workflowId,
      projectName,
      workflowName,
      scheduleName,
      projectLocation,
      scheduleRevision,
      rulesDigest,
      timezoneId,
      rulesJson,
      catchUpEnabled,
      catchUpMaxAgeSeconds,
      overlapPolicy,
      notificationPolicyJson,
      controlState,
      healthState,
      healthReasonCode,
      nextPlannedAt,
      operationId,
      synchronizedAt,
      refreshedAt
    )
  }

  /**
   * Lists only registrations whose controlState is ACTIVE, ordered by next planned time, with
   * projectId and scheduleId as tie-breakers. SQLite sorts NULL first in ascending order, so
   * COALESCE replaces a NULL nextPlannedAt with Long.MAX_VALUE to push unplanned rows last. For
   * example, rows planned at 500, NULL and 200 come back as 200, 500, NULL. PAUSED rows are
   * excluded here but included by the due and earliest queries.
   */
  public fun <T : Any> mapActiveRegistrations(mapper: (
    projectId: String,
    scheduleId: String,
    workflowId: String,
    projectName: String,
    workflowName: String,
    scheduleName: String,
    projectLocation: String,
    scheduleRevision: Long,
    rulesDigest: String,
    timezoneId: String,
    rulesJson: String,
    catchUpEnabled: Long,
    catchUpMaxAgeSeconds: Long,
    overlapPolicy: String,
    notificationPolicyJson: String,
    controlState: String,
    healthState: String,
    healthReasonCode: String?,
    nextPlannedAt: Long?,
    operationId: String,
    synchronizedAt: Long,
    refreshedAt: Long,
  ) -> T): Query<T> = Query(-869553572, arrayOf("AutomationRegistration"), driver,
      "AutomationSchema.sq", "selectActiveAutomationRegistrations",
      """
      |SELECT AutomationRegistration.projectId, AutomationRegistration.scheduleId, AutomationRegistration.workflowId, AutomationRegistration.projectName, AutomationRegistration.workflowName, AutomationRegistration.scheduleName, AutomationRegistration.projectLocation, AutomationRegistration.scheduleRevision, AutomationRegistration.rulesDigest, AutomationRegistration.timezoneId, AutomationRegistration.rulesJson, AutomationRegistration.catchUpEnabled, AutomationRegistration.catchUpMaxAgeSeconds, AutomationRegistration.overlapPolicy, AutomationRegistration.notificationPolicyJson, AutomationRegistration.controlState, AutomationRegistration.healthState, AutomationRegistration.healthReasonCode, AutomationRegistration.nextPlannedAt, AutomationRegistration.operationId, AutomationRegistration.synchronizedAt, AutomationRegistration.refreshedAt FROM AutomationRegistration
      |WHERE controlState = 'ACTIVE'
      |ORDER BY COALESCE(nextPlannedAt, 9223372036854775807), projectId, scheduleId
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Record form of the active listing; the ordering comes entirely from the SQL in
   * mapActiveRegistrations.
   */
  public fun selectActiveRegistrations(): Query<AutomationRegistration> =
      mapActiveRegistrations { projectId, scheduleId, workflowId, projectName, workflowName,
      scheduleName, projectLocation, scheduleRevision, rulesDigest, timezoneId, rulesJson,
      catchUpEnabled, catchUpMaxAgeSeconds, overlapPolicy, notificationPolicyJson, controlState,
      healthState, healthReasonCode, nextPlannedAt, operationId, synchronizedAt, refreshedAt ->
    AutomationRegistration(
      projectId,
      scheduleId,
      workflowId,
      projectName,
      workflowName,
      scheduleName,
      projectLocation,
      scheduleRevision,
      rulesDigest,
      timezoneId,
      rulesJson,
      catchUpEnabled,
      catchUpMaxAgeSeconds,
      overlapPolicy,
      notificationPolicyJson,
      controlState,
      healthState,
      healthReasonCode,
      nextPlannedAt,
      operationId,
      synchronizedAt,
      refreshedAt
    )
  }

  /**
   * Returns only the key pair of registrations due at or before dueBefore, capped at limit rows. A
   * null dueBefore makes nextPlannedAt <= NULL unknown for every row, so the result is empty; in
   * SQLite a negative limit removes the cap. Example: with dueBefore 1000, limit 2, and rows
   * planned at 900, 1000 and 1100, the first two are returned and the third is not yet due.
   */
  public fun <T : Any> queryDueRegistrations(
    dueBefore: Long?,
    limit: Long,
    mapper: (projectId: String, scheduleId: String) -> T,
  ): Query<T> = DueRegistrationsQuery(dueBefore, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each (projectId, scheduleId) pair in SelectDueAutomationRegistrations. The full row can
   * then be read with selectRegistrationByKey.
   */
  public fun selectDueRegistrations(dueBefore: Long?, limit: Long):
      Query<SelectDueAutomationRegistrations> = queryDueRegistrations(dueBefore, limit) { projectId,
      scheduleId ->
    SelectDueAutomationRegistrations(
      projectId,
      scheduleId
    )
  }

  /**
   * Gives the smallest nextPlannedAt among ACTIVE and PAUSED registrations that have one. An
   * aggregate without GROUP BY always returns exactly one row. When nothing matches, that row
   * holds NULL and minDueAt is null rather than the query being empty, which is why
   * cursor.getLong(0) is not asserted with !!.
   */
  public fun <T : Any> mapEarliestDueAt(mapper: (minDueAt: Long?) -> T): Query<T> =
      Query(-2040358628, arrayOf("AutomationRegistration"), driver, "AutomationSchema.sq",
      "selectEarliestAutomationDueAt",
      """
      |SELECT MIN(nextPlannedAt) FROM AutomationRegistration
      |WHERE controlState IN ('ACTIVE', 'PAUSED') AND nextPlannedAt IS NOT NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Record form of the earliest-due read. A null minDueAt means no ACTIVE or PAUSED registration
   * has a nextPlannedAt.
   */
  public fun selectEarliestDueAt(): Query<SelectEarliestAutomationDueAt> =
      mapEarliestDueAt { minDueAt ->
    SelectEarliestAutomationDueAt(
      minDueAt
    )
  }

  /**
   * Live query for one pending occurrence by occurrenceId. It decodes 14 columns. windowStart,
   * windowEnd, reasonCode, absorbedIntoOccurrenceId, claimOwner and claimExpiresAt may be NULL;
   * the rest are asserted with !!.
   */
  public fun <T : Any> queryPendingOccurrenceById(
    occurrenceId: String,
    mapper: (
      occurrenceId: String,
      projectId: String,
      scheduleId: String,
      plannedAt: Long,
      windowStart: Long?,
      windowEnd: Long?,
      ruleIdsJson: String,
      status: String,
      reasonCode: String?,
      absorbedIntoOccurrenceId: String?,
      claimOwner: String?,
      claimExpiresAt: Long?,
      createdAt: Long,
      updatedAt: Long,
    ) -> T,
  ): Query<T> = PendingOccurrenceByIdQuery(occurrenceId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Record form of the by-id occurrence read. Its status and updatedAt are the values that
   * updatePendingOccurrence takes as expectedStatus and expectedUpdatedAt.
   */
  public fun selectPendingOccurrenceById(occurrenceId: String):
      Query<AutomationPendingOccurrence> = queryPendingOccurrenceById(occurrenceId) { occurrenceId_,
      projectId, scheduleId, plannedAt, windowStart, windowEnd, ruleIdsJson, status, reasonCode,
      absorbedIntoOccurrenceId, claimOwner, claimExpiresAt, createdAt, updatedAt ->
    AutomationPendingOccurrence(
      occurrenceId_,
      projectId,
      scheduleId,
      plannedAt,
      windowStart,
      windowEnd,
      ruleIdsJson,
      status,
      reasonCode,
      absorbedIntoOccurrenceId,
      claimOwner,
      claimExpiresAt,
      createdAt,
      updatedAt
    )
  }

  /**
   * Finds an occurrence of one schedule at an exact plannedAt. The SQL ends in LIMIT 1, so only
   * one row comes back even if several share the same project, schedule and time. No ORDER BY
   * fixes which one.
   */
  public fun <T : Any> queryPendingOccurrenceByPlannedAt(
    projectId: String,
    scheduleId: String,
    plannedAt: Long,
    mapper: (
      occurrenceId: String,
      projectId: String,
      scheduleId: String,
      plannedAt: Long,
      windowStart: Long?,
      windowEnd: Long?,
      ruleIdsJson: String,
      status: String,
      reasonCode: String?,
      absorbedIntoOccurrenceId: String?,
      claimOwner: String?,
      claimExpiresAt: Long?,
      createdAt: Long,
      updatedAt: Long,
    ) -> T,
  ): Query<T> = PendingOccurrenceByPlannedAtQuery(projectId, scheduleId, plannedAt) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Record form of the planned-time lookup; an empty result means no occurrence exists for that
   * schedule at that exact instant.
   */
  public fun selectPendingOccurrenceByPlannedAt(
    projectId: String,
    scheduleId: String,
    plannedAt: Long,
  ): Query<AutomationPendingOccurrence> = queryPendingOccurrenceByPlannedAt(projectId, scheduleId,
      plannedAt) { occurrenceId_, projectId_, scheduleId_, plannedAt_, windowStart, windowEnd,
      ruleIdsJson, status, reasonCode, absorbedIntoOccurrenceId, claimOwner, claimExpiresAt,
      createdAt, updatedAt ->
    AutomationPendingOccurrence(
      occurrenceId_,
      projectId_,
      scheduleId_,
      plannedAt_,
      windowStart,
      windowEnd,
      ruleIdsJson,
      status,
      reasonCode,
      absorbedIntoOccurrenceId,
      claimOwner,
      claimExpiresAt,
      createdAt,
      updatedAt
    )
  }

  /**
   * Lists one schedule's occurrences in any status, newest plannedAt first, at most limit rows.
   * Example: rows planned at 100, 200 and 300 with limit 2 return 300 then 200.
   */
  public fun <T : Any> queryPendingOccurrencesBySchedule(
    projectId: String,
    scheduleId: String,
    limit: Long,
    mapper: (
      occurrenceId: String,
      projectId: String,
      scheduleId: String,
      plannedAt: Long,
      windowStart: Long?,
      windowEnd: Long?,
      ruleIdsJson: String,
      status: String,
      reasonCode: String?,
      absorbedIntoOccurrenceId: String?,
      claimOwner: String?,
      claimExpiresAt: Long?,
      createdAt: Long,
      updatedAt: Long,
    ) -> T,
  ): Query<T> = PendingOccurrencesByScheduleQuery(projectId, scheduleId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Record form of the per-schedule history; the ordering and the cap come from
   * PendingOccurrencesByScheduleQuery.
   */
  public fun selectPendingOccurrencesBySchedule(
    projectId: String,
    scheduleId: String,
    limit: Long,
  ): Query<AutomationPendingOccurrence> = queryPendingOccurrencesBySchedule(projectId, scheduleId,
      limit) { occurrenceId, projectId_, scheduleId_, plannedAt, windowStart, windowEnd,
      ruleIdsJson, status, reasonCode, absorbedIntoOccurrenceId, claimOwner, claimExpiresAt,
      createdAt, updatedAt ->
    AutomationPendingOccurrence(
      occurrenceId,
      projectId_,
      scheduleId_,
      plannedAt,
      windowStart,
      windowEnd,
      ruleIdsJson,
      status,
      reasonCode,
      absorbedIntoOccurrenceId,
      claimOwner,
      claimExpiresAt,
      createdAt,
      updatedAt
    )
  }

  /**
   * Finds up to limit occurrences, in any of the thirteen listed statuses, whose claim is absent
   * or expired before now. A null now makes claimExpiresAt < NULL unknown, so only rows with no
   * claimExpiresAt qualify. ClaimablePendingOccurrencesQuery sets the priority order.
   */
  public fun <T : Any> queryClaimablePendingOccurrences(
    now: Long?,
    limit: Long,
    mapper: (
      occurrenceId: String,
      projectId: String,
      scheduleId: String,
      plannedAt: Long,
      windowStart: Long?,
      windowEnd: Long?,
      ruleIdsJson: String,
      status: String,
      reasonCode: String?,
      absorbedIntoOccurrenceId: String?,
      claimOwner: String?,
      claimExpiresAt: Long?,
      createdAt: Long,
      updatedAt: Long,
    ) -> T,
  ): Query<T> = ClaimablePendingOccurrencesQuery(now, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Record form of the claimable scan. Selecting a row here does not claim it;
   * claimPendingOccurrence must still succeed with its own guarded update.
   */
  public fun selectClaimablePendingOccurrences(now: Long?, limit: Long):
      Query<AutomationPendingOccurrence> = queryClaimablePendingOccurrences(now, limit) { occurrenceId,
      projectId, scheduleId, plannedAt, windowStart, windowEnd, ruleIdsJson, status, reasonCode,
      absorbedIntoOccurrenceId, claimOwner, claimExpiresAt, createdAt, updatedAt ->
    AutomationPendingOccurrence(
      occurrenceId,
      projectId,
      scheduleId,
      plannedAt,
      windowStart,
      windowEnd,
      ruleIdsJson,
      status,
      reasonCode,
      absorbedIntoOccurrenceId,
      claimOwner,
      claimExpiresAt,
      createdAt,
      updatedAt
    )
  }

  /**
   * Live query for one registry operation by operationId. Only safeReasonCode may be NULL;
   * scheduleRevision and both timestamps are Longs asserted non-null.
   */
  public fun <T : Any> queryRegistryOperation(operationId: String, mapper: (
    operationId: String,
    projectId: String,
    scheduleId: String,
    scheduleRevision: Long,
    rulesDigest: String,
    operationType: String,
    status: String,
    safeReasonCode: String?,
    createdAt: Long,
    updatedAt: Long,
  ) -> T): Query<T> = RegistryOperationQuery(operationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!
    )
  }

  /**
   * Record form of the operation lookup. markRegistryOperationApplied and upsertRegistryOperation
   * notify AutomationRegistryOperation, so a live instance of this query re-runs after either
   * call.
   */
  public fun selectRegistryOperation(operationId: String): Query<AutomationRegistryOperation> =
      queryRegistryOperation(operationId) { operationId_, projectId, scheduleId, scheduleRevision,
      rulesDigest, operationType, status, safeReasonCode, createdAt, updatedAt ->
    AutomationRegistryOperation(
      operationId_,
      projectId,
      scheduleId,
      scheduleRevision,
      rulesDigest,
      operationType,
      status,
      safeReasonCode,
      createdAt,
      updatedAt
    )
  }

  /**
   * Returns the row count changed by the most recent INSERT, UPDATE or DELETE on the same SQLite
   * connection. It must run right after the write, ideally inside the same transaction. Example: a
   * guarded update whose WHERE failed, or an ignored INSERT OR IGNORE, gives 0; a matching
   * single-row update gives 1. It names no tables, so it registers no listeners and is not
   * observable.
   */
  public fun selectChangeCount(): ExecutableQuery<Long> = Query(1462760813, driver,
      "AutomationSchema.sq", "selectAutomationSqlChanges",
      """
      |SELECT changes()
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes a whole RunTask row and replaces any row that conflicts on a unique key. INSERT OR
   * REPLACE deletes the old row and inserts the new one, so every column takes the argument's
   * value. To keep the original createdAt, the caller must pass it back in.
   */
  public fun upsertRunTask(
    runRequestId: String,
    projectId: String,
    workflowId: String,
    source: String,
    sourceClient: String?,
    scheduleId: String?,
    occurrenceId: String?,
    status: String,
    reasonCode: String?,
    runId: String?,
    runRelativePath: String?,
    workflowRevision: String?,
    runSpecHash: String?,
    createdAt: Long,
    updatedAt: Long,
    startedAt: Long?,
    finishedAt: Long?,
  ) {
    // The 17 passed here must equal the number of ? placeholders; the bind block fills positions 0
    // to 16.
    driver.execute(-666927716, """
        |INSERT OR REPLACE INTO RunTask (
        |    runRequestId, projectId, workflowId, source, sourceClient, scheduleId, occurrenceId,
        |    status, reasonCode, runId, runRelativePath, workflowRevision, runSpecHash,
        |    createdAt, updatedAt, startedAt, finishedAt
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 17) {
          // Bind positions are zero-based and follow the column list order. bindString and
          // bindLong with a null argument bind SQL NULL, which is how optional fields are cleared.
          bindString(0, runRequestId)
          bindString(1, projectId)
          bindString(2, workflowId)
          bindString(3, source)
          bindString(4, sourceClient)
          bindString(5, scheduleId)
          bindString(6, occurrenceId)
          bindString(7, status)
          bindString(8, reasonCode)
          bindString(9, runId)
          bindString(10, runRelativePath)
          bindString(11, workflowRevision)
          bindString(12, runSpecHash)
          bindLong(13, createdAt)
          bindLong(14, updatedAt)
          bindLong(15, startedAt)
          bindLong(16, finishedAt)
        }
    // Runs after the statement, so listeners on RunTask re-execute and see the new row; these
    // include the by-id and incomplete-task queries.
    notifyQueries(-666927716) { emit ->
      emit("RunTask")
    }
  }

  /**
   * Writes a notification delivery record and replaces any row that conflicts on a unique key.
   * suppressedCount is stored as given, so this statement does no counting.
   */
  public fun upsertNotificationDelivery(
    notificationKey: String,
    projectId: String,
    scheduleId: String,
    reasonCode: String,
    lastDeliveredAt: Long,
    suppressedCount: Long,
    updatedAt: Long,
  ) {
    driver.execute(-596548278, """
        |INSERT OR REPLACE INTO AutomationNotificationDelivery (
        |  notificationKey, projectId, scheduleId, reasonCode, lastDeliveredAt, suppressedCount, updatedAt
        |) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, notificationKey)
          bindString(1, projectId)
          bindString(2, scheduleId)
          bindString(3, reasonCode)
          bindLong(4, lastDeliveredAt)
          bindLong(5, suppressedCount)
          bindLong(6, updatedAt)
        }
    // Notifies AutomationNotificationDelivery listeners, which include every live
    // NotificationDeliveryQuery.
    notifyQueries(-596548278) { emit ->
      emit("AutomationNotificationDelivery")
    }
  }

  /**
   * Removes the delivery records for one schedule. Matching zero rows is not an error, and
   * listeners are still notified.
   */
  public fun deleteNotificationDelivery(projectId: String, scheduleId: String) {
    driver.execute(1634354111,
        """DELETE FROM AutomationNotificationDelivery WHERE projectId = ? AND scheduleId = ?""", 2)
        {
          bindString(0, projectId)
          bindString(1, scheduleId)
        }
    notifyQueries(1634354111) { emit ->
      emit("AutomationNotificationDelivery")
    }
  }

  /**
   * Removes the delivery records for every schedule of a project, the project-wide counterpart of
   * deleteNotificationDelivery.
   */
  public fun deleteNotificationDeliveriesForProject(projectId: String) {
    driver.execute(-1203907343,
        """DELETE FROM AutomationNotificationDelivery WHERE projectId = ?""", 1) {
          bindString(0, projectId)
        }
    notifyQueries(-1203907343) { emit ->
      emit("AutomationNotificationDelivery")
    }
  }

  /**
   * Creates the device-state row with singletonId 1, pauseAll 0 and no runtime data if that row
   * does not yet exist. INSERT OR IGNORE leaves an existing row as it is, so a later call with
   * another deviceId or updatedAt changes nothing. It must run before the device update methods,
   * which all match singletonId = 1 and otherwise affect zero rows.
   */
  public fun ensureDeviceState(deviceId: String, updatedAt: Long) {
    driver.execute(251992317, """
        |INSERT OR IGNORE INTO AutomationDeviceState (
        |    singletonId, deviceId, pauseAll, runtimeInstanceId, heartbeatAt, reconciliationCursor, updatedAt
        |) VALUES (1, ?, 0, NULL, NULL, NULL, ?)
        """.trimMargin(), 2) {
          bindString(0, deviceId)
          bindLong(1, updatedAt)
        }
    // The notification is unconditional, so device-state listeners re-run even when the insert was
    // ignored.
    notifyQueries(251992317) { emit ->
      emit("AutomationDeviceState")
    }
  }

  /**
   * Inserts a registration only when no row conflicts with it, so an existing registration keeps
   * all its columns. Afterwards, selectChangeCount gives 1 if a row was created and 0 if the
   * insert was ignored.
   */
  public fun insertRegistrationIfAbsent(
    projectId: String,
    scheduleId: String,
    workflowId: String,
    projectName: String,
    workflowName: String,
    scheduleName: String,
    projectLocation: String,
    scheduleRevision: Long,
    rulesDigest: String,
    timezoneId: String,
    rulesJson: String,
    catchUpEnabled: Long,
    catchUpMaxAgeSeconds: Long,
    overlapPolicy: String,
    notificationPolicyJson: String,
    controlState: String,
    healthState: String,
    healthReasonCode: String?,
    nextPlannedAt: Long?,
    operationId: String,
    synchronizedAt: Long,
    refreshedAt: Long,
  ) {
    // The 22 placeholders map one-to-one to the parameters in declaration order.
    driver.execute(415685380, """
        |INSERT OR IGNORE INTO AutomationRegistration (
        |    projectId, scheduleId, workflowId, projectName, workflowName, scheduleName,
        |    projectLocation, scheduleRevision, rulesDigest, timezoneId, rulesJson,
        |    catchUpEnabled, catchUpMaxAgeSeconds, overlapPolicy, notificationPolicyJson,
        |    controlState, healthState, healthReasonCode, nextPlannedAt, operationId,
        |    synchronizedAt, refreshedAt
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 22) {
          bindString(0, projectId)
          bindString(1, scheduleId)
          bindString(2, workflowId)
          bindString(3, projectName)
          bindString(4, workflowName)
          bindString(5, scheduleName)
          bindString(6, projectLocation)
          bindLong(7, scheduleRevision)
          bindString(8, rulesDigest)
          bindString(9, timezoneId)
          bindString(10, rulesJson)
          bindLong(11, catchUpEnabled)
          bindLong(12, catchUpMaxAgeSeconds)
          bindString(13, overlapPolicy)
          bindString(14, notificationPolicyJson)
          bindString(15, controlState)
          bindString(16, healthState)
          bindString(17, healthReasonCode)
          bindLong(18, nextPlannedAt)
          bindString(19, operationId)
          bindLong(20, synchronizedAt)
          bindLong(21, refreshedAt)
        }
    notifyQueries(415685380) { emit ->
      emit("AutomationRegistration")
    }
  }

  /**
   * Overwrites every non-key column of the registration keyed by projectId and scheduleId. The key
   * parameters come last because their placeholders sit in the WHERE clause after the 20 SET
   * placeholders, and binding is positional. There is no revision guard, so the last writer wins.
   * An unknown key changes nothing.
   */
  public fun updateRegistration(
    workflowId: String,
    projectName: String,
    workflowName: String,
    scheduleName: String,
    projectLocation: String,
    scheduleRevision: Long,
    rulesDigest: String,
    timezoneId: String,
    rulesJson: String,
    catchUpEnabled: Long,
    catchUpMaxAgeSeconds: Long,
    overlapPolicy: String,
    notificationPolicyJson: String,
    controlState: String,
    healthState: String,
    healthReasonCode: String?,
    nextPlannedAt: Long?,
    operationId: String,
    synchronizedAt: Long,
    refreshedAt: Long,
    projectId: String,
    scheduleId: String,
  ) {
    driver.execute(-1956320482, """
        |UPDATE AutomationRegistration SET
        |    workflowId = ?, projectName = ?, workflowName = ?, scheduleName = ?, projectLocation = ?,
        |    scheduleRevision = ?, rulesDigest = ?, timezoneId = ?, rulesJson = ?, catchUpEnabled = ?,
        |    catchUpMaxAgeSeconds = ?, overlapPolicy = ?, notificationPolicyJson = ?, controlState = ?,
        |    healthState = ?, healthReasonCode = ?, nextPlannedAt = ?, operationId = ?, synchronizedAt = ?,
        |    refreshedAt = ?
        |WHERE projectId = ? AND scheduleId = ?
        """.trimMargin(), 22) {
          // Positions 0 to 19 feed the SET list and positions 20 and 21 the WHERE clause. Swapping
          // their order would update the wrong columns or match no row.
          bindString(0, workflowId)
          bindString(1, projectName)
          bindString(2, workflowName)
          bindString(3, scheduleName)
          bindString(4, projectLocation)
          bindLong(5, scheduleRevision)
          bindString(6, rulesDigest)
          bindString(7, timezoneId)
          bindString(8, rulesJson)
          bindLong(9, catchUpEnabled)
          bindLong(10, catchUpMaxAgeSeconds)
          bindString(11, overlapPolicy)
          bindString(12, notificationPolicyJson)
          bindString(13, controlState)
          bindString(14, healthState)
          bindString(15, healthReasonCode)
          bindLong(16, nextPlannedAt)
          bindString(17, operationId)
          bindLong(18, synchronizedAt)
          bindLong(19, refreshedAt)
          bindString(20, projectId)
          bindString(21, scheduleId)
        }
    notifyQueries(-1956320482) { emit ->
      emit("AutomationRegistration")
    }
  }

  /**
   * Compare-and-set update of a registration's plan and health. The row changes only if its
   * scheduleRevision, rulesDigest and current nextPlannedAt all equal the expected values, so a
   * plan computed from an older revision, or overtaken by another writer, is dropped. Read
   * selectChangeCount afterwards to learn whether it applied.
   */
  public fun updateRegistrationPlan(
    nextPlannedAt: Long?,
    healthState: String,
    healthReasonCode: String?,
    refreshedAt: Long,
    projectId: String,
    scheduleId: String,
    scheduleRevision: Long,
    rulesDigest: String,
    expectedNextPlannedAt: Long?,
  ) {
    // The operator is chosen at call time because nextPlannedAt = NULL is never true in SQL. With
    // expectedNextPlannedAt null the clause reads nextPlannedAt IS ?, which matches a row whose
    // value is NULL. With 1000 it reads nextPlannedAt = ?, which matches only 1000. Because the
    // SQL text varies, the identifier is null, so the driver does not reuse a cached statement.
    driver.execute(null, """
        |UPDATE AutomationRegistration
        |SET nextPlannedAt = ?, healthState = ?, healthReasonCode = ?, refreshedAt = ?
        |WHERE projectId = ? AND scheduleId = ?
        |  AND scheduleRevision = ? AND rulesDigest = ? AND nextPlannedAt ${ if (expectedNextPlannedAt == null) "IS" else "=" } ?
        """.trimMargin(), 9) {
          // This is the new nextPlannedAt; position 8 carries the expected old value for the
          // guard.
          bindLong(0, nextPlannedAt)
          bindString(1, healthState)
          bindString(2, healthReasonCode)
          bindLong(3, refreshedAt)
          bindString(4, projectId)
          bindString(5, scheduleId)
          bindLong(6, scheduleRevision)
          bindString(7, rulesDigest)
          bindLong(8, expectedNextPlannedAt)
        }
    // Listeners are notified even if the guard rejected the update and zero rows changed.
    notifyQueries(350204845) { emit ->
      emit("AutomationRegistration")
    }
  }

  /**
   * Sets health state, reason and refreshedAt for one registration. It has no revision guard, so
   * it applies whenever the key exists.
   */
  public fun updateRegistrationHealth(
    healthState: String,
    healthReasonCode: String?,
    refreshedAt: Long,
    projectId: String,
    scheduleId: String,
  ) {
    driver.execute(2086505242, """
        |UPDATE AutomationRegistration
        |SET healthState = ?, healthReasonCode = ?, refreshedAt = ?
        |WHERE projectId = ? AND scheduleId = ?
        """.trimMargin(), 5) {
          bindString(0, healthState)
          bindString(1, healthReasonCode)
          bindLong(2, refreshedAt)
          bindString(3, projectId)
          bindString(4, scheduleId)
        }
    notifyQueries(2086505242) { emit ->
      emit("AutomationRegistration")
    }
  }

  /**
   * Inserts an occurrence unless a row conflicts with it, leaving any existing occurrence and its
   * status untouched. A second call that conflicts with the first leaves one row holding the first
   * call's values.
   */
  public fun insertPendingOccurrenceIfAbsent(
    occurrenceId: String,
    projectId: String,
    scheduleId: String,
    plannedAt: Long,
    windowStart: Long?,
    windowEnd: Long?,
    ruleIdsJson: String,
    status: String,
    reasonCode: String?,
    absorbedIntoOccurrenceId: String?,
    claimOwner: String?,
    claimExpiresAt: Long?,
    createdAt: Long,
    updatedAt: Long,
  ) {
    driver.execute(-307594646, """
        |INSERT OR IGNORE INTO AutomationPendingOccurrence (
        |    occurrenceId, projectId, scheduleId, plannedAt, windowStart, windowEnd, ruleIdsJson,
        |    status, reasonCode, absorbedIntoOccurrenceId, claimOwner, claimExpiresAt, createdAt, updatedAt
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, occurrenceId)
          bindString(1, projectId)
          bindString(2, scheduleId)
          bindLong(3, plannedAt)
          bindLong(4, windowStart)
          bindLong(5, windowEnd)
          bindString(6, ruleIdsJson)
          bindString(7, status)
          bindString(8, reasonCode)
          bindString(9, absorbedIntoOccurrenceId)
          bindString(10, claimOwner)
          bindLong(11, claimExpiresAt)
          bindLong(12, createdAt)
          bindLong(13, updatedAt)
        }
    notifyQueries(-307594646) { emit ->
      emit("AutomationPendingOccurrence")
    }
  }

  /**
   * Removes a schedule's occurrences planned strictly after plannedAt, but only those still in
   * DUE, WAITING_FOR_DEVICE or QUEUED; claimed, running and finished rows stay. Example with
   * plannedAt 1000: a DUE row at 1000 is kept, a QUEUED row at 1001 is deleted, and a RUNNING row
   * at 2000 is kept.
   */
  public fun deleteFuturePendingOccurrences(
    projectId: String,
    scheduleId: String,
    plannedAt: Long,
  ) {
    driver.execute(-1576821094, """
        |DELETE FROM AutomationPendingOccurrence
        |WHERE projectId = ? AND scheduleId = ? AND plannedAt > ?
        |  AND status IN ('DUE', 'WAITING_FOR_DEVICE', 'QUEUED')
        """.trimMargin(), 3) {
          bindString(0, projectId)
          bindString(1, scheduleId)
          bindLong(2, plannedAt)
        }
    notifyQueries(-1576821094) { emit ->
      emit("AutomationPendingOccurrence")
    }
  }

  /**
   * Optimistic update of an occurrence, written only if the row still has expectedStatus and
   * expectedUpdatedAt. Example: a caller reads DUE with updatedAt 100 and writes CLAIMED with
   * updatedAt 120. If another writer has already moved updatedAt to 110, the WHERE fails and zero
   * rows change. The guard detects a change only when each writer sets an updatedAt that differs
   * from the old one.
   */
  public fun updatePendingOccurrence(
    status: String,
    reasonCode: String?,
    absorbedIntoOccurrenceId: String?,
    claimOwner: String?,
    claimExpiresAt: Long?,
    updatedAt: Long,
    occurrenceId: String,
    expectedStatus: String,
    expectedUpdatedAt: Long,
  ) {
    driver.execute(-776030770, """
        |UPDATE AutomationPendingOccurrence
        |SET status = ?, reasonCode = ?, absorbedIntoOccurrenceId = ?, claimOwner = ?,
        |    claimExpiresAt = ?, updatedAt = ?
        |WHERE occurrenceId = ? AND status = ? AND updatedAt = ?
        """.trimMargin(), 9) {
          // The SET values fill positions 0 to 5, and the identity and guard values fill positions
          // 6 to 8, matching the parameter order.
          bindString(0, status)
          bindString(1, reasonCode)
          bindString(2, absorbedIntoOccurrenceId)
          bindString(3, claimOwner)
          bindLong(4, claimExpiresAt)
          bindLong(5, updatedAt)
          bindString(6, occurrenceId)
          bindString(7, expectedStatus)
          bindLong(8, expectedUpdatedAt)
        }
    notifyQueries(-776030770) { emit ->
      emit("AutomationPendingOccurrence")
    }
  }

  /**
   * Extends the claim expiry of an occurrence that is still CLAIMED by the given owner. If the row
   * has moved to another status, for example RUNNING, or belongs to another owner, zero rows
   * change, and selectChangeCount reports 0.
   */
  public fun renewPendingOccurrenceClaim(
    claimExpiresAt: Long?,
    updatedAt: Long,
    occurrenceId: String,
    claimOwner: String?,
  ) {
    // IS is used for a null owner because claimOwner = NULL never matches. As with
    // updateRegistrationPlan, the varying SQL runs with a null identifier.
    driver.execute(null, """
        |UPDATE AutomationPendingOccurrence
        |SET claimExpiresAt = ?, updatedAt = ?
        |WHERE occurrenceId = ? AND claimOwner ${ if (claimOwner == null) "IS" else "=" } ? AND status = 'CLAIMED'
        """.trimMargin(), 4) {
          bindLong(0, claimExpiresAt)
          bindLong(1, updatedAt)
          bindString(2, occurrenceId)
          bindString(3, claimOwner)
        }
    notifyQueries(-272726756) { emit ->
      emit("AutomationPendingOccurrence")
    }
  }

  /**
   * Deletes one occurrence only if it is in one of the eight listed statuses. A row still DUE,
   * QUEUED, CLAIMED or RUNNING is kept, and an unknown id deletes nothing.
   */
  public fun deleteCompletedPendingOccurrence(occurrenceId: String) {
    driver.execute(2123579036, """
        |DELETE FROM AutomationPendingOccurrence
        |WHERE occurrenceId = ? AND status IN (
        |  'SUCCEEDED', 'FAILED', 'CANCELLED', 'BLOCKED', 'MISSED', 'COALESCED',
        |  'SKIPPED_OVERLAP', 'PAUSED'
        |)
        """.trimMargin(), 1) {
          bindString(0, occurrenceId)
        }
    notifyQueries(2123579036) { emit ->
      emit("AutomationPendingOccurrence")
    }
  }

  /**
   * Deletes one occurrence only in one of its eight listed statuses. The list shares MISSED,
   * COALESCED, SKIPPED_OVERLAP, PAUSED and BLOCKED with deleteCompletedPendingOccurrence, adds
   * DUE, WAITING_FOR_DEVICE and QUEUED, and omits SUCCEEDED, FAILED and CANCELLED. Neither method
   * removes CLAIMED or RUNNING rows.
   */
  public fun deleteInactivePendingOccurrence(occurrenceId: String) {
    driver.execute(1560174806, """
        |DELETE FROM AutomationPendingOccurrence
        |WHERE occurrenceId = ? AND status IN (
        |  'DUE', 'WAITING_FOR_DEVICE', 'QUEUED', 'MISSED', 'COALESCED',
        |  'SKIPPED_OVERLAP', 'PAUSED', 'BLOCKED'
        |)
        """.trimMargin(), 1) {
          bindString(0, occurrenceId)
        }
    notifyQueries(1560174806) { emit ->
      emit("AutomationPendingOccurrence")
    }
  }

  /**
   * Deletes one registration by key, then notifies listeners of both AutomationPendingOccurrence
   * and AutomationRegistration. Occurrence queries therefore re-run too, whether or not any
   * occurrence row changed.
   */
  public fun deleteRegistration(projectId: String, scheduleId: String) {
    driver.execute(915636864,
        """DELETE FROM AutomationRegistration WHERE projectId = ? AND scheduleId = ?""", 2) {
          bindString(0, projectId)
          bindString(1, scheduleId)
        }
    notifyQueries(915636864) { emit ->
      emit("AutomationPendingOccurrence")
      emit("AutomationRegistration")
    }
  }

  /**
   * Deletes all registrations of a project; as with deleteRegistration, listeners on
   * AutomationPendingOccurrence are notified as well.
   */
  public fun deleteRegistrationsForProject(projectId: String) {
    driver.execute(-1712969629, """DELETE FROM AutomationRegistration WHERE projectId = ?""", 1) {
          bindString(0, projectId)
        }
    notifyQueries(-1712969629) { emit ->
      emit("AutomationPendingOccurrence")
      emit("AutomationRegistration")
    }
  }

  /**
   * Removes every registry operation of a project. It is one of several project-wide deletes, with
   * those for run tasks, registrations and delivery records, that can be grouped in one
   * transaction.
   */
  public fun deleteRegistryOperationsForProject(projectId: String) {
    driver.execute(-1594539511,
        """DELETE FROM AutomationRegistryOperation WHERE projectId = ?""", 1) {
          bindString(0, projectId)
        }
    notifyQueries(-1594539511) { emit ->
      emit("AutomationRegistryOperation")
    }
  }

  /**
   * Removes every RunTask of a project in any status, including those that
   * selectIncompleteRunTasks would list.
   */
  public fun deleteRunTasksForProject(projectId: String) {
    driver.execute(-61789885, """DELETE FROM RunTask WHERE projectId = ?""", 1) {
          bindString(0, projectId)
        }
    notifyQueries(-61789885) { emit ->
      emit("RunTask")
    }
  }

  /**
   * Writes a registry operation and replaces a conflicting row entirely. As with upsertRunTask,
   * createdAt is whatever the caller passes.
   */
  public fun upsertRegistryOperation(
    operationId: String,
    projectId: String,
    scheduleId: String,
    scheduleRevision: Long,
    rulesDigest: String,
    operationType: String,
    status: String,
    safeReasonCode: String?,
    createdAt: Long,
    updatedAt: Long,
  ) {
    driver.execute(1705269654, """
        |INSERT OR REPLACE INTO AutomationRegistryOperation (
        |    operationId, projectId, scheduleId, scheduleRevision, rulesDigest,
        |    operationType, status, safeReasonCode, createdAt, updatedAt
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, operationId)
          bindString(1, projectId)
          bindString(2, scheduleId)
          bindLong(3, scheduleRevision)
          bindString(4, rulesDigest)
          bindString(5, operationType)
          bindString(6, status)
          bindString(7, safeReasonCode)
          bindLong(8, createdAt)
          bindLong(9, updatedAt)
        }
    notifyQueries(1705269654) { emit ->
      emit("AutomationRegistryOperation")
    }
  }

  /**
   * Marks an operation APPLIED, clears safeReasonCode and sets updatedAt without checking the
   * current status. An unknown operationId changes nothing.
   */
  public fun markRegistryOperationApplied(updatedAt: Long, operationId: String) {
    driver.execute(373283557, """
        |UPDATE AutomationRegistryOperation SET status = 'APPLIED', safeReasonCode = NULL, updatedAt = ?
        |WHERE operationId = ?
        """.trimMargin(), 2) {
          bindLong(0, updatedAt)
          bindString(1, operationId)
        }
    notifyQueries(373283557) { emit ->
      emit("AutomationRegistryOperation")
    }
  }

  /**
   * Records the runtime instance and heartbeat time on the device row. It matches only singletonId
   * 1, so it has no effect until ensureDeviceState has run.
   */
  public fun updateDeviceRuntimeInstance(
    runtimeInstanceId: String?,
    heartbeatAt: Long?,
    updatedAt: Long,
  ) {
    driver.execute(-1807377100, """
        |UPDATE AutomationDeviceState
        |SET runtimeInstanceId = ?, heartbeatAt = ?, updatedAt = ?
        |WHERE singletonId = 1
        """.trimMargin(), 3) {
          bindString(0, runtimeInstanceId)
          bindLong(1, heartbeatAt)
          bindLong(2, updatedAt)
        }
    notifyQueries(-1807377100) { emit ->
      emit("AutomationDeviceState")
    }
  }

  /**
   * Sets runtime instance and heartbeat to NULL and leaves pauseAll and reconciliationCursor as
   * they are.
   */
  public fun clearDeviceRuntimeInstance(updatedAt: Long) {
    driver.execute(990607642, """
        |UPDATE AutomationDeviceState
        |SET runtimeInstanceId = NULL, heartbeatAt = NULL, updatedAt = ?
        |WHERE singletonId = 1
        """.trimMargin(), 1) {
          bindLong(0, updatedAt)
        }
    notifyQueries(990607642) { emit ->
      emit("AutomationDeviceState")
    }
  }

  /**
   * Stores the pause flag as a Long; the row starts at 0 from ensureDeviceState.
   */
  public fun updateDevicePauseAll(pauseAll: Long, updatedAt: Long) {
    driver.execute(-1691814872, """
        |UPDATE AutomationDeviceState SET pauseAll = ?, updatedAt = ? WHERE singletonId = 1
        """.trimMargin(), 2) {
          bindLong(0, pauseAll)
          bindLong(1, updatedAt)
        }
    notifyQueries(-1691814872) { emit ->
      emit("AutomationDeviceState")
    }
  }

  /**
   * Stores the reconciliation cursor and the heartbeat in one statement, so both change together;
   * runtimeInstanceId is not touched.
   */
  public fun updateDeviceReconciliationCursor(
    reconciliationCursor: String?,
    heartbeatAt: Long?,
    updatedAt: Long,
  ) {
    driver.execute(1368814407, """
        |UPDATE AutomationDeviceState
        |SET reconciliationCursor = ?, heartbeatAt = ?, updatedAt = ?
        |WHERE singletonId = 1
        """.trimMargin(), 3) {
          bindString(0, reconciliationCursor)
          bindLong(1, heartbeatAt)
          bindLong(2, updatedAt)
        }
    notifyQueries(1368814407) { emit ->
      emit("AutomationDeviceState")
    }
  }

  /**
   * Claims an occurrence by setting CLAIMED, owner and expiry. It applies only if the row is in
   * one of five listed statuses and its current claim is absent or expires before
   * expectedClaimExpiresAt. That bound value acts as a strict cutoff: a row with claimExpiresAt
   * 500 is taken with cutoff 600 but not with 500. A null cutoff makes the comparison unknown, so
   * only unclaimed rows qualify. CLAIMED or RUNNING rows can be taken over once their claim
   * lapses.
   */
  public fun claimPendingOccurrence(
    claimOwner: String?,
    claimExpiresAt: Long?,
    updatedAt: Long,
    occurrenceId: String,
    expectedClaimExpiresAt: Long?,
  ) {
    driver.execute(-11556559, """
        |UPDATE AutomationPendingOccurrence
        |SET status = 'CLAIMED', claimOwner = ?, claimExpiresAt = ?, updatedAt = ?
        |WHERE occurrenceId = ?
        |  AND status IN ('DUE', 'WAITING_FOR_DEVICE', 'QUEUED', 'CLAIMED', 'RUNNING')
        |  AND (claimExpiresAt IS NULL OR claimExpiresAt < ?)
        """.trimMargin(), 5) {
          // Positions 0 to 2 are the new claim, position 3 is the target row, and position 4 is
          // the expiry cutoff used by the WHERE clause.
          bindString(0, claimOwner)
          bindLong(1, claimExpiresAt)
          bindLong(2, updatedAt)
          bindString(3, occurrenceId)
          bindLong(4, expectedClaimExpiresAt)
        }
    notifyQueries(-11556559) { emit ->
      emit("AutomationPendingOccurrence")
    }
  }

  /**
   * Query for one RunTask by runRequestId. It keeps the argument so that each execute binds it
   * again. It subscribes listeners to the whole RunTask table, so any write that notifies RunTask
   * re-runs it, even one that changed other rows.
   */
  private inner class RunTaskByIdQuery<out T : Any>(
    private val runRequestId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the driver under the RunTask table name; removeListener must use the same name,
     * or the listener is never detached.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("RunTask", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("RunTask", listener = listener)
    }

    /**
     * Runs the SELECT with the cursor mapper supplied by the Query base class. The column order
     * here is the index order that the mapper in queryRunTaskById relies on.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-911634015,
        """
        |SELECT RunTask.runRequestId, RunTask.projectId, RunTask.workflowId, RunTask.source, RunTask.sourceClient, RunTask.scheduleId, RunTask.occurrenceId, RunTask.status, RunTask.reasonCode, RunTask.runId, RunTask.runRelativePath, RunTask.workflowRevision, RunTask.runSpecHash, RunTask.createdAt, RunTask.updatedAt, RunTask.startedAt, RunTask.finishedAt FROM RunTask WHERE runRequestId = ?
        """.trimMargin(), mapper, 1) {
      // Binds the stored runRequestId at position 0 on each execution.
      bindString(0, runRequestId)
    }

    /**
     * Returns the source file and query name, which identifies the query when it is printed or
     * logged.
     */
    override fun toString(): String = "AutomationSchema.sq:selectRunTaskById"
  }

  /**
   * Follows the same pattern as RunTaskByIdQuery for AutomationNotificationDelivery, keyed by
   * notificationKey.
   */
  private inner class NotificationDeliveryQuery<out T : Any>(
    private val notificationKey: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationNotificationDelivery", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationNotificationDelivery", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-504325033,
        """
        |SELECT AutomationNotificationDelivery.notificationKey, AutomationNotificationDelivery.projectId, AutomationNotificationDelivery.scheduleId, AutomationNotificationDelivery.reasonCode, AutomationNotificationDelivery.lastDeliveredAt, AutomationNotificationDelivery.suppressedCount, AutomationNotificationDelivery.updatedAt FROM AutomationNotificationDelivery WHERE notificationKey = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, notificationKey)
    }

    override fun toString(): String = "AutomationSchema.sq:selectAutomationNotificationDelivery"
  }

  /**
   * Registration lookup by the composite key; the two key fields are bound at positions 0 and 1 on
   * every execution.
   */
  private inner class RegistrationQuery<out T : Any>(
    private val projectId: String,
    private val scheduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationRegistration", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationRegistration", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-274698479,
        """
        |SELECT AutomationRegistration.projectId, AutomationRegistration.scheduleId, AutomationRegistration.workflowId, AutomationRegistration.projectName, AutomationRegistration.workflowName, AutomationRegistration.scheduleName, AutomationRegistration.projectLocation, AutomationRegistration.scheduleRevision, AutomationRegistration.rulesDigest, AutomationRegistration.timezoneId, AutomationRegistration.rulesJson, AutomationRegistration.catchUpEnabled, AutomationRegistration.catchUpMaxAgeSeconds, AutomationRegistration.overlapPolicy, AutomationRegistration.notificationPolicyJson, AutomationRegistration.controlState, AutomationRegistration.healthState, AutomationRegistration.healthReasonCode, AutomationRegistration.nextPlannedAt, AutomationRegistration.operationId, AutomationRegistration.synchronizedAt, AutomationRegistration.refreshedAt FROM AutomationRegistration WHERE projectId = ? AND scheduleId = ?
        """.trimMargin(), mapper, 2) {
      bindString(0, projectId)
      bindString(1, scheduleId)
    }

    override fun toString(): String = "AutomationSchema.sq:selectAutomationRegistration"
  }

  /**
   * Holds dueBefore and limit for the due-registrations SQL and listens on AutomationRegistration,
   * so plan and health updates re-run it.
   */
  private inner class DueRegistrationsQuery<out T : Any>(
    private val dueBefore: Long?,
    private val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationRegistration", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationRegistration", listener = listener)
    }

    /**
     * Filters ACTIVE and PAUSED rows whose nextPlannedAt is set and at or before the cutoff.
     * Ordering by nextPlannedAt and then by the key makes the LIMIT cut repeatable when several
     * rows share a time. Example: two rows at 900 keyed (a, x) and (b, y) with limit 1 always
     * return (a, x).
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1189983632,
        """
        |SELECT projectId, scheduleId FROM AutomationRegistration
        |WHERE controlState IN ('ACTIVE', 'PAUSED') AND nextPlannedAt IS NOT NULL AND nextPlannedAt <= ?
        |ORDER BY nextPlannedAt, projectId, scheduleId
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindLong(0, dueBefore)
      bindLong(1, limit)
    }

    override fun toString(): String = "AutomationSchema.sq:selectDueAutomationRegistrations"
  }

  /**
   * Backs selectClaimablePendingOccurrences with the now cutoff and the row limit, and listens on
   * AutomationPendingOccurrence.
   */
  private inner class ClaimablePendingOccurrencesQuery<out T : Any>(
    private val now: Long?,
    private val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationPendingOccurrence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationPendingOccurrence", listener = listener)
    }

    /**
     * The CASE puts the five listed active statuses in group 0 and the eight others in group 1,
     * then sorts by updatedAt, plannedAt and createdAt. Example: a SUCCEEDED row with updatedAt 10
     * comes after a DUE row with updatedAt 50, and of two DUE rows the one with the older
     * updatedAt comes first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-683544096,
        """
        |SELECT AutomationPendingOccurrence.occurrenceId, AutomationPendingOccurrence.projectId, AutomationPendingOccurrence.scheduleId, AutomationPendingOccurrence.plannedAt, AutomationPendingOccurrence.windowStart, AutomationPendingOccurrence.windowEnd, AutomationPendingOccurrence.ruleIdsJson, AutomationPendingOccurrence.status, AutomationPendingOccurrence.reasonCode, AutomationPendingOccurrence.absorbedIntoOccurrenceId, AutomationPendingOccurrence.claimOwner, AutomationPendingOccurrence.claimExpiresAt, AutomationPendingOccurrence.createdAt, AutomationPendingOccurrence.updatedAt FROM AutomationPendingOccurrence
        |WHERE status IN (
        |  'DUE', 'WAITING_FOR_DEVICE', 'QUEUED', 'CLAIMED', 'RUNNING',
        |  'SUCCEEDED', 'FAILED', 'CANCELLED', 'BLOCKED', 'MISSED', 'COALESCED',
        |  'SKIPPED_OVERLAP', 'PAUSED'
        |)
        |  AND (claimExpiresAt IS NULL OR claimExpiresAt < ?)
        |-- Runnable/recoverable work must not be starved by terminal projection backlog. updatedAt makes
        |-- repeated unavailable-project probes rotate behind other schedules instead of monopolising LIMIT.
        |ORDER BY CASE
        |  WHEN status IN ('DUE', 'WAITING_FOR_DEVICE', 'QUEUED', 'CLAIMED', 'RUNNING') THEN 0
        |  ELSE 1
        |END, updatedAt, plannedAt, createdAt
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindLong(0, now)
      bindLong(1, limit)
    }

    override fun toString(): String = "AutomationSchema.sq:selectClaimablePendingOccurrences"
  }

  /**
   * By-id occurrence query; it listens on the whole AutomationPendingOccurrence table rather than
   * on one row.
   */
  private inner class PendingOccurrenceByIdQuery<out T : Any>(
    private val occurrenceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationPendingOccurrence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationPendingOccurrence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-65033479,
        """
        |SELECT AutomationPendingOccurrence.occurrenceId, AutomationPendingOccurrence.projectId, AutomationPendingOccurrence.scheduleId, AutomationPendingOccurrence.plannedAt, AutomationPendingOccurrence.windowStart, AutomationPendingOccurrence.windowEnd, AutomationPendingOccurrence.ruleIdsJson, AutomationPendingOccurrence.status, AutomationPendingOccurrence.reasonCode, AutomationPendingOccurrence.absorbedIntoOccurrenceId, AutomationPendingOccurrence.claimOwner, AutomationPendingOccurrence.claimExpiresAt, AutomationPendingOccurrence.createdAt, AutomationPendingOccurrence.updatedAt FROM AutomationPendingOccurrence WHERE occurrenceId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, occurrenceId)
    }

    override fun toString(): String = "AutomationSchema.sq:selectPendingOccurrenceById"
  }

  /**
   * Holds the three lookup values, bound at positions 0 to 2, for the exact planned-time match.
   */
  private inner class PendingOccurrenceByPlannedAtQuery<out T : Any>(
    private val projectId: String,
    private val scheduleId: String,
    private val plannedAt: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationPendingOccurrence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationPendingOccurrence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1628883591,
        """
        |SELECT AutomationPendingOccurrence.occurrenceId, AutomationPendingOccurrence.projectId, AutomationPendingOccurrence.scheduleId, AutomationPendingOccurrence.plannedAt, AutomationPendingOccurrence.windowStart, AutomationPendingOccurrence.windowEnd, AutomationPendingOccurrence.ruleIdsJson, AutomationPendingOccurrence.status, AutomationPendingOccurrence.reasonCode, AutomationPendingOccurrence.absorbedIntoOccurrenceId, AutomationPendingOccurrence.claimOwner, AutomationPendingOccurrence.claimExpiresAt, AutomationPendingOccurrence.createdAt, AutomationPendingOccurrence.updatedAt FROM AutomationPendingOccurrence
        |WHERE projectId = ? AND scheduleId = ? AND plannedAt = ?
        |LIMIT 1
        """.trimMargin(), mapper, 3) {
      bindString(0, projectId)
      bindString(1, scheduleId)
      bindLong(2, plannedAt)
    }

    override fun toString(): String = "AutomationSchema.sq:selectPendingOccurrenceByPlannedAt"
  }

  /**
   * Per-schedule history query; the limit is a bound parameter, so each instance keeps its own
   * cap.
   */
  private inner class PendingOccurrencesByScheduleQuery<out T : Any>(
    private val projectId: String,
    private val scheduleId: String,
    private val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationPendingOccurrence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationPendingOccurrence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1678711814,
        """
        |SELECT AutomationPendingOccurrence.occurrenceId, AutomationPendingOccurrence.projectId, AutomationPendingOccurrence.scheduleId, AutomationPendingOccurrence.plannedAt, AutomationPendingOccurrence.windowStart, AutomationPendingOccurrence.windowEnd, AutomationPendingOccurrence.ruleIdsJson, AutomationPendingOccurrence.status, AutomationPendingOccurrence.reasonCode, AutomationPendingOccurrence.absorbedIntoOccurrenceId, AutomationPendingOccurrence.claimOwner, AutomationPendingOccurrence.claimExpiresAt, AutomationPendingOccurrence.createdAt, AutomationPendingOccurrence.updatedAt FROM AutomationPendingOccurrence
        |WHERE projectId = ? AND scheduleId = ?
        |ORDER BY plannedAt DESC
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, projectId)
      bindString(1, scheduleId)
      bindLong(2, limit)
    }

    override fun toString(): String = "AutomationSchema.sq:selectPendingOccurrencesBySchedule"
  }

  /**
   * Registry operation lookup by operationId. It re-runs when upsertRegistryOperation,
   * markRegistryOperationApplied or deleteRegistryOperationsForProject notify its table.
   */
  private inner class RegistryOperationQuery<out T : Any>(
    private val operationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AutomationRegistryOperation", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AutomationRegistryOperation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1537756823,
        """
        |SELECT AutomationRegistryOperation.operationId, AutomationRegistryOperation.projectId, AutomationRegistryOperation.scheduleId, AutomationRegistryOperation.scheduleRevision, AutomationRegistryOperation.rulesDigest, AutomationRegistryOperation.operationType, AutomationRegistryOperation.status, AutomationRegistryOperation.safeReasonCode, AutomationRegistryOperation.createdAt, AutomationRegistryOperation.updatedAt FROM AutomationRegistryOperation WHERE operationId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, operationId)
    }

    override fun toString(): String = "AutomationSchema.sq:selectRegistryOperation"
  }
}
