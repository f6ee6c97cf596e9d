/*
 * Persists one schedule per workflow, plus that schedule's occurrence ledger, in the project
 * database reached through the lease's schema queries. Saves and deletes run under the lease's
 * writeMutex and inside a database transaction. Each one checks the caller's expectedRevision,
 * writes with a revision-guarded statement and confirms exactly one row changed. Each also records
 * an audit row keyed by operationId, whose fingerprint lets a retried operation be answered
 * without writing again. Occurrence inserts and compare-and-set transitions take the same mutex.
 * Every read decodes rows through toSchedule or toOccurrence, and markRegistrySynced later clears
 * the pending operation id that a save leaves behind.
 */
package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.schedule.ScheduleRuleValidator
import com.quameren.desktop.database.AutomationOccurrence
import com.quameren.desktop.database.AutomationSchedule
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.database.SchemaQueries
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.revisionKeyOf
import com.quameren.desktop.automation.persistence.OccurrenceTransitions.requireTransition
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.time.Instant
import java.util.UUID

/**
 * Versioned persistence for one workflow-owned schedule and its occurrence ledger.
 */
class AutomationScheduleStore(
    private val projectDatabaseLease: ProjectDatabaseLease,
    private val scheduleCalculator: ScheduleRuleValidator = ScheduleRuleValidator(),
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val idSupplier: () -> String = { UUID.randomUUID().toString() },
) {
    // A getter rather than a stored field, so the schema queries are fetched from the lease's
    // current database on every access instead of being captured once at construction.
    private val queries: SchemaQueries
        get() = projectDatabaseLease.database.schemaQueries

    // Differs from listAllSchedules only in the SQL query it runs; both decode every row through
    // toSchedule, so one row with undecodable JSON makes the whole list call throw.
    fun listSchedules(): List<StoredAutomationSchedule> =
        queries.selectAutomationSchedules().executeAsList().map { it.toSchedule() }

    fun listAllSchedules(): List<StoredAutomationSchedule> =
        queries.selectAllAutomationSchedules().executeAsList().map { it.toSchedule() }

    // This is the same lookup saveSchedule uses to find the "current" schedule it compares
    // revisions against; executeAsOneOrNull returns null for no row and fails if the query yields
    // several.
    fun findScheduleByWorkflow(workflowId: String): StoredAutomationSchedule? =
        queries.selectAutomationScheduleByWorkflow(workflowId).executeAsOneOrNull()?.toSchedule()

    fun findLatestScheduleByWorkflow(workflowId: String): StoredAutomationSchedule? =
        queries.selectLatestAutomationScheduleByWorkflow(workflowId).executeAsOneOrNull()?.toSchedule()

    // Looks up by the schedule's own id, which is the key deleteSchedule and markRegistrySynced
    // work with.
    fun findScheduleById(scheduleId: String): StoredAutomationSchedule? =
        queries.selectAutomationScheduleById(scheduleId).executeAsOneOrNull()?.toSchedule()

    /** Atomically creates or replaces the singular control record for a workflow schedule. */
    suspend fun saveSchedule(request: UpsertAutomationScheduleCommand): AutomationScheduleMutation {
        // The 1–128 bound counts UTF-16 characters; operationId becomes the audit row key and the
        // schedule's pending registry operation, so it must be stable across retries of the same
        // request.
        require(request.operationId.isNotBlank() && request.operationId.length <= 128) {
            "operationId must contain 1–128 characters."
        }
        // The name is checked after trimming and is stored trimmed, and the fingerprint also uses
        // the trimmed form, so "  Daily " and "Daily" count as the same request.
        require(request.scheduleName.trim().length in 1..120) {
            "Schedule name must contain 1–120 characters."
        }
        // UNKNOWN is only a decode fallback for unrecognised stored names; writing it would store
        // a state that reads back ambiguously.
        require(request.targetState != AutomationControlState.UNKNOWN) {
            "UNKNOWN cannot be saved as a control state."
        }

        // Read once so validation, enabledAt/pausedAt/completedAt, audit createdAt and the
        // occurrence cleanup cutoff all share one instant.
        val now = clockMillis()
        // The normalized definition is what gets validated, digested, fingerprinted and
        // serialized, so a stored row and its digests always describe the same rules.
        val definition = Digests.normalized(request.definition)
        // requireFutureOnce is true only when the target state is ACTIVE, so saving a PAUSED or
        // COMPLETED schedule skips that particular check.
        val validation = scheduleCalculator.validate(
            definition = definition,
            now = Instant.ofEpochMilli(now),
            requireFutureOnce = request.targetState == AutomationControlState.ACTIVE,
        )
        // All validation messages are joined with "; " into one IllegalArgumentException, thrown
        // before the lock is taken, so a rejected request never waits on the write mutex.
        if (!validation.isValid) {
            throw IllegalArgumentException(
                validation.issues.joinToString("; ") { issue -> issue.message },
            )
        }

        // Both digests are computed outside the lock; rulesDigest is later compared with the
        // stored one to decide timingChanged, and fingerprint identifies this request for replay.
        val rulesDigest = Digests.rulesDigest(definition)
        val fingerprint = computeMutationFingerprint(request, definition)

        // The transaction lambda's result is not used, so the outcome is handed out through
        // mutation; a throw inside the transaction propagates before requireNotNull is reached.
        return projectDatabaseLease.writeMutex.withLock {
            var mutation: AutomationScheduleMutation? = null
            projectDatabaseLease.database.transaction {
                // The workflow is re-read inside the transaction because it may have been removed
                // since the caller built the request; its name is snapshotted into the schedule
                // row.
                val workflow = projectDatabaseLease.workflowRepository.findWorkflow(request.workflowId)
                    ?: throw PersistenceStateException(
                        "Workflow '${request.workflowId}' no longer exists.",
                    )
                val current = queries.selectAutomationScheduleByWorkflow(request.workflowId)
                    .executeAsOneOrNull()
                    ?.toSchedule()
                // An existing audit row for this operationId means the operation was already
                // applied, so this is treated as a replay rather than a new write.
                val existingAudit = queries.selectAutomationAuditByOperationId(request.operationId)
                    .executeAsOneOrNull()
                if (existingAudit != null) {
                    val summary = runCatching {
                        json.decodeFromString(
                            AutomationMutationAuditSummary.serializer(),
                            existingAudit.safeSummaryJson,
                        )
                    }.getOrNull()
                    // An undecodable summary yields null, which never equals the fingerprint, so a
                    // corrupt audit row is reported as a conflicting operation instead of being
                    // replayed.
                    if (
                        summary?.mutationFingerprint != fingerprint ||
                        current?.id != existingAudit.scheduleId
                    ) {
                        throw PersistenceStateException(
                            "Operation '${request.operationId}' is already bound to a different " +
                                "automation mutation.",
                        )
                    }
                    // A replay returns the schedule as it is now with appliedNow = false,
                    // reporting the revision the audit row says the original call produced.
                    mutation = AutomationScheduleMutation(
                        schedule = current,
                        operationId = request.operationId,
                        appliedRevision = existingAudit.toRevision ?: current!!.revision,
                        appliedNow = false,
                    )
                    // Leaves the transaction without writing, so a retried save neither bumps the
                    // revision nor adds a second audit row.
                    return@transaction
                }

                // A missing schedule counts as revision 0; for example, a stored revision 3
                // requires request.expectedRevision == 3 and the save writes revision 4, while a
                // first save must send 0.
                val expectedRevision = current?.revision ?: 0L
                if (request.expectedRevision != expectedRevision) {
                    throw PersistenceStateException(
                        "Schedule revision changed " +
                            "(expected ${request.expectedRevision}, current $expectedRevision).",
                    )
                }
                // A requested scheduleId is optional and only conflicts when a schedule already
                // exists under a different id.
                if (
                    request.scheduleId != null &&
                    current != null &&
                    request.scheduleId != current.id
                ) {
                    throw PersistenceStateException(
                        "The workflow already has a different schedule identity.",
                    )
                }

                // Id precedence is existing schedule id, then the requested id, then a fresh
                // idSupplier value.
                val scheduleId = current?.id ?: request.scheduleId ?: idSupplier()
                val nextRevision = expectedRevision + 1L
                val rulesJson = AutomationJsonSerializers.json.encodeToString(
                    ScheduleRulesDocument.serializer(),
                    definition.rules,
                )
                val notificationPolicyJson = AutomationJsonSerializers.json.encodeToString(
                    ScheduleNotificationPolicy.serializer(),
                    definition.notificationPolicy,
                )
                // enabledAt becomes now only when moving into ACTIVE from any other state;
                // ACTIVE→ACTIVE keeps the old value, and ACTIVE→PAUSED also keeps it rather than
                // clearing it.
                val enabledAt = when {
                    request.targetState == AutomationControlState.ACTIVE &&
                        current?.controlState != AutomationControlState.ACTIVE -> now
                    else -> current?.enabledAt
                }
                // pausedAt and completedAt are reset to null whenever the target is not their
                // state, so each save leaves at most one of them set.
                val pausedAt = if (request.targetState == AutomationControlState.PAUSED) now else null
                val completedAt = if (
                    request.targetState == AutomationControlState.COMPLETED
                ) {
                    now
                } else {
                    null
                }

                // New rows start SYNC_PENDING with this operationId pending, which is the value
                // markRegistrySynced later matches; kind, createdAt and deletedAt are set only
                // here.
                if (current == null) {
                    queries.insertAutomationSchedule(
                        id = scheduleId,
                        workflowId = workflow.id,
                        workflowNameSnapshot = workflow.name,
                        name = request.scheduleName.trim(),
                        kind = "SCHEDULE",
                        controlState = request.targetState.name,
                        registrySyncState = "SYNC_PENDING",
                        pendingRegistryOperationId = request.operationId,
                        timezoneId = definition.timezoneId,
                        rulesJson = rulesJson,
                        catchUpEnabled = definition.catchUpEnabled.toBit(),
                        catchUpMaxAgeSeconds = definition.catchUpMaxAgeSeconds,
                        overlapPolicy = definition.overlapPolicy.name,
                        notificationPolicyJson = notificationPolicyJson,
                        revision = nextRevision,
                        rulesDigest = rulesDigest,
                        unattendedFanOutPolicyJson =
                            request.unattendedFanOutPolicyJson,
                        enabledAt = enabledAt,
                        pausedAt = pausedAt,
                        completedAt = completedAt,
                        deletedAt = null,
                        createdAt = now,
                        updatedAt = now,
                    )
                } else {
                    // The trailing revision_ argument is the compare-and-set guard: the update
                    // only matches the row while it still has current.revision, and workflowId,
                    // kind and createdAt are left untouched.
                    queries.updateAutomationSchedule(
                        workflowNameSnapshot = workflow.name,
                        name = request.scheduleName.trim(),
                        controlState = request.targetState.name,
                        registrySyncState = "SYNC_PENDING",
                        pendingRegistryOperationId = request.operationId,
                        timezoneId = definition.timezoneId,
                        rulesJson = rulesJson,
                        catchUpEnabled = definition.catchUpEnabled.toBit(),
                        catchUpMaxAgeSeconds = definition.catchUpMaxAgeSeconds,
                        overlapPolicy = definition.overlapPolicy.name,
                        notificationPolicyJson = notificationPolicyJson,
                        revision = nextRevision,
                        rulesDigest = rulesDigest,
                        unattendedFanOutPolicyJson =
                            request.unattendedFanOutPolicyJson,
                        enabledAt = enabledAt,
                        pausedAt = pausedAt,
                        completedAt = completedAt,
                        updatedAt = now,
                        id = current.id,
                        revision_ = current.revision,
                    )
                    // If another writer moved the revision between the read and the update, zero
                    // rows change and this throws, rolling back the transaction.
                    verifySingleSqlChange(
                        "Schedule changed concurrently while it was being saved.",
                    )
                    // Runs on every update, with now as the cutoff, even when the rules digest is
                    // unchanged.
                    queries.deleteFutureUnclaimedAutomationOccurrences(
                        scheduleId = current.id,
                        beforeMillis = now,
                    )
                }

                // True for a creation or a rules digest change; a save that only renames or
                // changes the control state records timingChanged = false.
                val actualChangedDefinition = current == null || current.rulesDigest != rulesDigest
                // The summary stored in the audit row is what later replays decode to compare
                // fingerprints, so its fields must be encoded with the same json instance used to
                // decode them.
                val summary = AutomationMutationAuditSummary(
                    mutationFingerprint = fingerprint,
                    targetState = request.targetState.name,
                    timingChanged = actualChangedDefinition,
                )
                // actorClient is cut to 120 characters; eventType is CREATED for a first save and
                // UPDATED otherwise, and both revisions are recorded for the audit trail.
                queries.insertAutomationAuditEvent(
                    id = idSupplier(),
                    scheduleId = scheduleId,
                    eventType = if (current == null) "CREATED" else "UPDATED",
                    actorType = request.actorType.name,
                    actorClient = request.actorClient?.take(120),
                    operationId = request.operationId,
                    expectedRevision = expectedRevision,
                    resultingRevision = nextRevision,
                    safeSummaryJson = json.encodeToString(
                        AutomationMutationAuditSummary.serializer(),
                        summary,
                    ),
                    createdAt = now,
                )

                // Re-read after the writes so the returned schedule reflects stored columns,
                // including the new revision and the enum names as they decode back.
                val saved = queries.selectAutomationScheduleById(scheduleId).executeAsOne().toSchedule()
                mutation = AutomationScheduleMutation(
                    schedule = saved,
                    operationId = request.operationId,
                    appliedRevision = nextRevision,
                    appliedNow = true,
                )
            }
            // Either the replay branch or the write branch assigned mutation before the
            // transaction returned normally.
            requireNotNull(mutation)
        }
    }

    /** Idempotently records a planning or terminal ledger row. */
    suspend fun persistOccurrence(
        request: NewAutomationOccurrence,
    ): StoredAutomationOccurrence = projectDatabaseLease.writeMutex.withLock {
        // The mutex is already held here, so a rejected UNKNOWN status still briefly serialises
        // with other writers.
        require(request.status != OccurrenceState.UNKNOWN) { "UNKNOWN cannot be persisted." }
        // Stamps createdAt, updatedAt and, for terminal statuses, finishedAt, so a terminal row is
        // recorded as finished at insertion time.
        val now = clockMillis()
        projectDatabaseLease.database.transaction {
            // Rule ids are de-duplicated and sorted before encoding, so ["b","a","b"] is stored as
            // ["a","b"] and equal sets always produce the same JSON.
            val ruleIdsJson = json.encodeToString(
                ListSerializer(String.serializer()),
                request.ruleIds.distinct().sorted(),
            )
            // Run metadata (startedAt, runId, runSpecHash and the like) starts null and
            // startAttemptCount starts at 0; transitionOccurrence fills those in later.
            queries.insertAutomationOccurrence(
                id = request.id,
                scheduleId = request.scheduleId,
                workflowIdSnapshot = request.workflowId,
                workflowNameSnapshot = request.workflowName,
                plannedAt = request.plannedAt,
                windowStart = request.windowStart,
                windowEnd = request.windowEnd,
                ruleIdsJson = ruleIdsJson,
                previousPlannedAt = request.previousPlannedAt,
                previousSuccessfulPlannedAt = request.previousSuccessfulPlannedAt,
                status = request.status.name,
                reasonCode = request.reasonCode,
                safeDetail = request.safeDetail?.take(500),
                absorbedIntoOccurrenceId = request.absorbedIntoOccurrenceId,
                queueReason = null,
                dueAt = request.dueAt,
                startedAt = null,
                finishedAt = if (request.status.isTerminal) now else null,
                late = 0L,
                catchUp = request.catchUp.toBit(),
                startAttemptCount = 0,
                nextStartAttemptAt = null,
                runRequestId = null,
                runId = null,
                runRelativePath = null,
                workflowRevision = null,
                runSpecHash = null,
                triggerContextJson = null,
                source = request.source,
                delayMs = null,
                createdAt = now,
                updatedAt = now,
            )
        }
        // If no row carries request.id, the row for the same schedule and plannedAt is returned
        // instead, so a repeat call for an already-recorded slot yields the existing row;
        // executeAsOne throws if neither exists.
        queries.selectAutomationOccurrenceById(request.id).executeAsOneOrNull()?.toOccurrence()
            ?: queries.selectAutomationOccurrenceByPlannedAt(request.scheduleId, request.plannedAt)
                .executeAsOne()
                .toOccurrence()
    }

    /** Tombstones the schedule and drops its future, still-unclaimed occurrences. */
    suspend fun deleteSchedule(
        request: DeleteAutomationScheduleCommand,
    ): AutomationScheduleMutation {
        // Same operationId bounds as saveSchedule, since both share the audit table's operationId
        // lookup.
        require(request.operationId.isNotBlank() && request.operationId.length <= 128) {
            "operationId must contain 1–128 characters."
        }
        // The fingerprint covers only the schedule id, joined after "DELETE" with a unit
        // separator, so a retry matches regardless of expectedRevision or actor.
        val fingerprint = Digests.sha256Hex("DELETE\u001F${request.scheduleId}")
        val now = clockMillis()
        return projectDatabaseLease.writeMutex.withLock {
            var mutation: AutomationScheduleMutation? = null
            projectDatabaseLease.database.transaction {
                // The schedule is looked up by id even when already tombstoned, because the replay
                // check below must find it to answer a retried delete.
                val current = queries.selectAutomationScheduleById(request.scheduleId)
                    .executeAsOneOrNull()
                    ?.toSchedule()
                    ?: throw PersistenceStateException(
                        "Schedule '${request.scheduleId}' does not exist.",
                    )
                val audit = queries.selectAutomationAuditByOperationId(request.operationId)
                    .executeAsOneOrNull()
                // Replay is checked before deletedAt, so retrying a delete that already succeeded
                // returns appliedNow = false instead of "already deleted".
                if (audit != null) {
                    val summary = runCatching {
                        json.decodeFromString(
                            AutomationMutationAuditSummary.serializer(),
                            audit.safeSummaryJson,
                        )
                    }.getOrNull()
                    // A missing or corrupt summary, or an audit row belonging to another schedule,
                    // makes this operationId a conflict.
                    if (
                        summary?.mutationFingerprint != fingerprint ||
                        audit.scheduleId != current.id
                    ) {
                        throw PersistenceStateException(
                            "Operation '${request.operationId}' is already bound to a different " +
                                "automation mutation.",
                        )
                    }
                    mutation = AutomationScheduleMutation(
                        schedule = current,
                        operationId = request.operationId,
                        appliedRevision = audit.toRevision ?: current.revision,
                        appliedNow = false,
                    )
                    return@transaction
                }
                // A delete under a fresh operationId on an already-tombstoned schedule is rejected
                // rather than tombstoned again.
                if (current.deletedAt != null) {
                    throw PersistenceStateException("The schedule was already deleted.")
                }
                // For example, a stored revision 5 requires expectedRevision 5 and the tombstone
                // writes revision 6.
                if (current.revision != request.expectedRevision) {
                    throw PersistenceStateException(
                        "Schedule revision changed " +
                            "(expected ${request.expectedRevision}, current ${current.revision}).",
                    )
                }
                val nextRevision = current.revision + 1L
                // Guarded by revision_ like the schedule update; operationId is handed to the
                // tombstone statement alongside deletedAt.
                queries.tombstoneAutomationSchedule(
                    operationId = request.operationId,
                    revision = nextRevision,
                    deletedAt = now,
                    updatedAt = now,
                    id = current.id,
                    revision_ = current.revision,
                )
                // Zero changed rows means the revision moved after the read, and the throw rolls
                // back the tombstone.
                verifySingleSqlChange("Schedule changed concurrently while it was being deleted.")
                // Uses the same cutoff rule as a save, with now as the boundary.
                queries.deleteFutureUnclaimedAutomationOccurrences(current.id, now)
                // timingChanged is always false for a delete; targetState "DELETED" is not an
                // AutomationControlState name.
                val summary = AutomationMutationAuditSummary(
                    mutationFingerprint = fingerprint,
                    targetState = "DELETED",
                    timingChanged = false,
                )
                queries.insertAutomationAuditEvent(
                    id = idSupplier(),
                    scheduleId = current.id,
                    eventType = "DELETED",
                    actorType = request.actorType.name,
                    actorClient = request.actorClient?.take(120),
                    operationId = request.operationId,
                    expectedRevision = current.revision,
                    resultingRevision = nextRevision,
                    safeSummaryJson = json.encodeToString(
                        AutomationMutationAuditSummary.serializer(),
                        summary,
                    ),
                    createdAt = now,
                )
                // Returns the tombstoned row, with deletedAt set and the new revision, rather than
                // the pre-delete copy.
                val deleted = queries.selectAutomationScheduleById(current.id)
                    .executeAsOne()
                    .toSchedule()
                mutation = AutomationScheduleMutation(
                    schedule = deleted,
                    operationId = request.operationId,
                    appliedRevision = nextRevision,
                    appliedNow = true,
                )
            }
            requireNotNull(mutation)
        }
    }

    /** Applies one compare-and-set occurrence transition. */
    suspend fun transitionOccurrence(
        occurrenceId: String,
        expectedState: OccurrenceState,
        request: AutomationOccurrenceTransition,
    ): StoredAutomationOccurrence = projectDatabaseLease.writeMutex.withLock {
        // The expected-to-target pair is checked through OccurrenceTransitions before any database
        // read.
        requireTransition(expectedState, request.target)
        // Read under the mutex but outside the transaction; the guarded update below still rejects
        // the write if the row changed since.
        val current = queries.selectAutomationOccurrenceById(occurrenceId).executeAsOneOrNull()
            ?.toOccurrence()
            ?: throw PersistenceStateException("Occurrence '$occurrenceId' does not exist.")
        // Gives a readable early failure on status mismatch; the update's status guard enforces
        // the same rule at write time.
        if (current.status != expectedState) {
            throw PersistenceStateException(
                "Occurrence state changed " +
                    "(expected $expectedState, current ${current.status}).",
            )
        }
        val now = clockMillis()
        projectDatabaseLease.database.transaction {
            // With resetStartMetadata, all start and run fields are cleared and late becomes
            // false, while dueAt, catchUp, startAttemptCount and nextStartAttemptAt follow their
            // normal rules; otherwise most fields take the request value when non-null and keep
            // the current value when null, so a transition cannot null them.
            val resetStart = request.resetStartMetadata
            queries.transitionAutomationOccurrence(
                targetState = request.target.name,
                reasonCode = request.reasonCode,
                safeDetail = request.safeDetail?.take(500),
                absorbedIntoOccurrenceId = request.absorbedIntoOccurrenceId,
                queueReason = request.queueReason,
                dueAt = request.dueAt ?: current.dueAt,
                startedAt = if (resetStart) {
                    null
                } else {
                    request.startedAt ?: current.startedAt
                },
                finishedAt = if (resetStart) {
                    null
                } else {
                    // finishedAt is never carried over from the current row: a non-terminal target
                    // without an explicit finishedAt clears it, and a terminal one defaults to
                    // now.
                    request.finishedAt ?: if (request.target.isTerminal) now else null
                },
                late = (
                    if (resetStart) {
                        false
                    } else {
                        // late is merged like the other optional fields, but a reset forces it to
                        // false instead of null.
                        request.late ?: current.late
                    }
                ).toBit(),
                catchUp = (request.catchUp ?: current.catchUp).toBit(),
                startAttemptCount = request.startAttemptCount ?: current.startAttemptCount,
                nextStartAttemptAt = request.nextStartAttemptAt,
                runRequestId = if (resetStart) {
                    null
                } else {
                    request.runRequestId ?: current.runRequestId
                },
                runId = if (resetStart) {
                    null
                } else {
                    request.runId ?: current.runId
                },
                runRelativePath = if (resetStart) {
                    null
                } else {
                    request.runRelativePath ?: current.runRelativePath
                },
                workflowRevision = if (resetStart) {
                    null
                } else {
                    request.workflowRevision ?: current.workflowRevision
                },
                runSpecHash = if (resetStart) {
                    null
                } else {
                    request.runSpecHash ?: current.runSpecHash
                },
                triggerContextJson = if (resetStart) {
                    null
                } else {
                    request.triggerContextJson ?: current.triggerContextJson
                },
                delayMs = if (resetStart) null else request.delayMs ?: current.delayMs,
                updatedAt = now,
                id = occurrenceId,
                status = expectedState.name,
                updatedAt_ = current.updatedAt,
            )
            // The update matches only while id, the expected status and the previously read
            // updatedAt all still hold; any other writer in between leaves zero changed rows and
            // this throws.
            verifySingleSqlChange("Occurrence changed concurrently while it was being updated.")
        }
        // Re-read after the transaction so the caller gets the merged row as stored.
        queries.selectAutomationOccurrenceById(occurrenceId).executeAsOne().toOccurrence()
    }

    fun findOccurrenceById(occurrenceId: String): StoredAutomationOccurrence? =
        queries.selectAutomationOccurrenceById(occurrenceId).executeAsOneOrNull()?.toOccurrence()

    /** Bounded ledger page query; callers supply the previous page boundary. */
    fun listOccurrencesPage(
        scheduleId: String,
        beforePlannedAt: Long,
        limit: Int,
    ): List<StoredAutomationOccurrence> {
        // Caps a single page at 500 rows; 0 or a negative limit is rejected before querying.
        require(limit in 1..500) {
            "limit must be between 1 and 500"
        }
        // The page is bounded by beforePlannedAt rather than an offset, so each call starts from
        // the boundary the caller passes in.
        return queries.selectAutomationOccurrencesPage(scheduleId, beforePlannedAt, limit)
            .executeAsList()
            .map { it.toOccurrence() }
    }

    fun findLatestSuccessfulOccurrence(scheduleId: String): StoredAutomationOccurrence? =
        queries.selectLatestSuccessfulAutomationOccurrence(scheduleId)
            .executeAsOneOrNull()
            ?.toOccurrence()

    /**
     * Records that the device registry now holds the schedule as of [operationId]: the schedule is
     * SYNCED and its pending operation cleared. A newer pending operation is left in place.
     */
    fun markRegistrySynced(scheduleId: String, operationId: String) {
        // Raw SQL through the driver, outside writeMutex and any transaction, and it changes
        // neither revision nor updatedAt. For example, if saves under A and then B left B pending,
        // markRegistrySynced(id, "A") matches no row and the schedule stays SYNC_PENDING; when
        // nothing is pending, any operationId marks it SYNCED.
        projectDatabaseLease.sqlDriver.execute(
            null,
            "UPDATE AutomationSchedule SET registrySyncState = 'SYNCED', pendingRegistryOperationId = NULL " +
                "WHERE id = ? AND (pendingRegistryOperationId IS NULL OR pendingRegistryOperationId = ?)",
            2,
        ) {
            // Binder indexes are zero-based and match the two placeholders declared in the
            // parameter count above.
            bindString(0, scheduleId)
            bindString(1, operationId)
        }
    }

    /** Read-only lookup; the workflow table is not mutated here. */
    fun findWorkflowRevision(workflowId: String): String? =
        projectDatabaseLease.workflowRepository.findWorkflow(workflowId)?.let { revisionKeyOf(it) }

    fun findWorkflow(workflowId: String): Workflow? =
        projectDatabaseLease.workflowRepository.findWorkflow(workflowId)

    // The call sites put this directly after each guarded statement, so the change count it reads
    // belongs to that statement; anything other than exactly 1 aborts the enclosing transaction.
    private fun verifySingleSqlChange(message: String) {
        if (queries.selectAutomationSqlChanges().executeAsOne() != 1L) {
            throw PersistenceStateException(message)
        }
    }

    // JSON decode failures are rethrown as PersistenceCauseException naming the schedule id, with
    // the original error kept as the cause.
    private fun AutomationSchedule.toSchedule(): StoredAutomationSchedule {
        val rules = try {
            AutomationJsonSerializers.json.decodeFromString(ScheduleRulesDocument.serializer(), rulesJson)
        } catch (error: Throwable) {
            throw PersistenceCauseException(
                "Schedule '$id' has invalid recurrence data.",
                error,
            )
        }
        val notificationPolicy = try {
            AutomationJsonSerializers.json.decodeFromString(
                ScheduleNotificationPolicy.serializer(),
                notificationPolicyJson,
            )
        } catch (error: Throwable) {
            throw PersistenceCauseException(
                "Schedule '$id' has invalid notification policy.",
                error,
            )
        }
        // Unrecognised persisted names fall back to the enum's UNKNOWN entry.
        val definition = WorkflowScheduleDefinition(
            timezoneId = timezoneId,
            rules = rules,
            catchUpEnabled = catchUpEnabled != 0L,
            catchUpMaxAgeSeconds = catchUpMaxAgeSeconds,
            overlapPolicy = ScheduleOverlapPolicy.values().firstOrNull { it.name == overlapPolicy }
                ?: ScheduleOverlapPolicy.values().firstOrNull { it.name == "UNKNOWN" }
                ?: throw PersistenceCauseException("Unknown persisted value '$overlapPolicy'."),
            notificationPolicy = notificationPolicy,
        )
        // revision is read from the scheduleRevision column; controlState and registrySyncState
        // use the same UNKNOWN fallback as overlapPolicy, and throw only if the enum has no
        // UNKNOWN entry.
        return StoredAutomationSchedule(
            id = id,
            workflowId = workflowId,
            workflowName = workflowNameSnapshot,
            name = name,
            controlState = AutomationControlState.values().firstOrNull { it.name == controlState }
                ?: AutomationControlState.values().firstOrNull { it.name == "UNKNOWN" }
                ?: throw PersistenceCauseException("Unknown persisted value '$controlState'."),
            registrySyncState = SyncState.values().firstOrNull { it.name == registrySyncState }
                ?: SyncState.values().firstOrNull { it.name == "UNKNOWN" }
                ?: throw PersistenceCauseException("Unknown persisted value '$registrySyncState'."),
            pendingRegistryOperationId = pendingRegistryOperationId,
            definition = definition,
            revision = scheduleRevision,
            rulesDigest = rulesDigest,
            unattendedFanOutPolicyJson = unattendedFanOutPolicyJson,
            enabledAt = enabledAt,
            pausedAt = pausedAt,
            completedAt = completedAt,
            deletedAt = deletedAt,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    }

    // Flags stored as Long read back as true for any non-zero value; an undecodable ruleIdsJson
    // raises PersistenceFailureException rather than the PersistenceCauseException used by the
    // other decode errors.
    private fun AutomationOccurrence.toOccurrence(): StoredAutomationOccurrence =
        StoredAutomationOccurrence(
            id = id,
            scheduleId = scheduleId,
            workflowId = workflowIdSnapshot,
            workflowName = workflowNameSnapshot,
            plannedAt = plannedAt,
            windowStart = windowStart,
            windowEnd = windowEnd,
            ruleIds = try {
                json.decodeFromString(
                    ListSerializer(String.serializer()),
                    ruleIdsJson,
                )
            } catch (error: Throwable) {
                throw PersistenceFailureException(
                    "Occurrence '$id' has invalid rule IDs.",
                    error,
                )
            },
            previousPlannedAt = previousPlannedAt,
            previousSuccessfulPlannedAt = previousSuccessfulPlannedAt,
            status = OccurrenceState.values().firstOrNull { it.name == status }
                ?: OccurrenceState.values().firstOrNull { it.name == "UNKNOWN" }
                ?: throw PersistenceCauseException("Unknown persisted value '$status'."),
            reasonCode = reasonCode,
            safeDetail = safeDetail,
            absorbedIntoOccurrenceId = absorbedIntoOccurrenceId,
            queueReason = queueReason,
            dueAt = dueAt,
            startedAt = startedAt,
            finishedAt = finishedAt,
            late = late != 0L,
            catchUp = catchUp != 0L,
            startAttemptCount = startAttemptCount,
            nextStartAttemptAt = nextStartAttemptAt,
            runRequestId = runRequestId,
            runId = runId,
            runRelativePath = runRelativePath,
            workflowRevision = workflowRevision,
            runSpecHash = runSpecHash,
            triggerContextJson = triggerContextJson,
            source = source,
            delayMs = delayMs,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )

    // Fields are joined with U+001F so that ("ab","c") and ("a","bc") hash differently; a null
    // scheduleId or fan-out policy hashes the same as an empty one, and expectedRevision,
    // operationId and actor are left out, so a retry that carries a newer expectedRevision still
    // matches.
    private fun computeMutationFingerprint(
        request: UpsertAutomationScheduleCommand,
        definition: WorkflowScheduleDefinition,
    ): String = Digests.sha256Hex(
        listOf(
            request.workflowId,
            request.scheduleId.orEmpty(),
            request.scheduleName.trim(),
            request.targetState.name,
            Digests.definitionDigest(definition),
            request.unattendedFanOutPolicyJson.orEmpty(),
        ).joinToString("\u001F"),
    )

    companion object {
        // Used for audit summaries and rule id lists, while schedule JSON goes through
        // AutomationJsonSerializers.json. encodeDefaults writes every summary field, and
        // ignoreUnknownKeys = false makes a summary with extra keys fail to decode, which the
        // replay checks then report as a conflict.
        private val json = Json {
            encodeDefaults = true
            ignoreUnknownKeys = false
        }
    }
}

/**
 * Boolean columns are stored as Long, and the read side turns them back with != 0L.
 */
private fun Boolean.toBit(): Long = OccurrenceTransitions.toBit(this)
