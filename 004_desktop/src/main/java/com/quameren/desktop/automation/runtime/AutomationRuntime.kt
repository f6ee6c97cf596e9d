/*
 * Runs the device-side automation loop. A background coroutine repeatedly reconciles due schedule
 * registrations held in the device AutomationStore against each project's schedule database, then
 * sleeps until the next due time, a retry deadline or a wake signal. Each pass re-syncs
 * registrations with project schedules when needed, recovers claimable pending occurrences, plans
 * new occurrences with ScheduleCatchUpPlanner, writes them to both stores and starts eligible ones
 * through WorkflowRunCoordinator. Finished runs come back through reportRunStatus, which records
 * the outcome, applies the failure budget and completes one-time schedules. start launches the
 * loop, pause and resume gate intake, and close cancels the loop and every background job.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DeviceOccurrenceInsertResult
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.NewAutomationOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.automation.persistence.SyncState
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.BuilderStateException
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.LargeFanOutAuthorization
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutPolicyCodec
import com.quameren.workerplugin.sdk.TriggerExecutionContext
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.serialization.encodeToString

/**
 * Every collaborator can be replaced through the constructor. clock drives every timestamp and due
 * comparison, instanceId identifies this process in the event log and as claim owner, and scope's
 * Job is the parent of the runtime's own supervisor. tickAction is invoked just before each
 * coordinator start, inside the same try block, so anything it throws is handled as a coordinator
 * failure.
 */
class AutomationRuntime(
    private val database: AppWindowManager,
    private val databaseManager: ProjectDatabaseManager,
    private val builder: WorkflowRunCoordinator,
    private val config: AutomationClient = AutomationClient(database),
    private val listener: AutomationScheduler? = null,
    private val auditTrail: ProjectRepository? = null,
    private val activityLogger: LogStore? = null,
    private val registry: ScheduleCatchUpPlanner = ScheduleCatchUpPlanner(),
    private val backoff: AutomationRuntimeConfig = AutomationRuntimeConfig(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val instanceId: String = UUID.randomUUID().toString(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val tickAction: suspend () -> Unit = {},
) : AutoCloseable {
    internal val logger = KotlinLogging.logger {}
    // Device-level store holding registrations, pending occurrences, claims, device state and the
    // event log, stamped with the injected clock.
    private val store = AutomationStore(database, clock)
    // Conflated, so several requestReconcile calls made before the loop reads collapse into one
    // wake, and trySend never suspends the caller.
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    // Lets only the first start call launch the loop; close sets it back to false.
    private val running = AtomicBoolean(false)
    // Starts true. pause sets it false and resume sets it true, and reconcile skips all occurrence
    // intake while it is false.
    private val closed = AtomicBoolean(true)
    // Child of the caller scope's Job, so cancelling that scope also cancels this supervisor,
    // while a failing child does not cancel its siblings. close cancels and joins it.
    private val supervisorJob = SupervisorJob(scope.coroutineContext[Job])
    // Hosts the reconcile loop, the lease-extension jobs and the occurrence finalizers, so
    // cancelling supervisorJob stops all of them together.
    private val backgroundScope = CoroutineScope(scope.coroutineContext + supervisorJob)
    private var reconcileJob: Job? = null
    // Restored from the last heartbeat in the device state row; null before the first run.
    private var lastIdleAt: Long? = database.queries.selectDeviceState().executeAsOneOrNull()?.heartbeatAt
    private var cooldownUntil: Long = 0
    // Keyed by "projectId:scheduleId". Holds the consecutive failure count and retry deadline for
    // each registration whose persistOccurrence threw, and the entry is removed on that
    // registration's next success.
    private val backoffs = ConcurrentHashMap<String, RegistrationFailureBackoff>()

    // Rejects a bad configuration at construction with IllegalArgumentException, before any loop
    // or store work begins.
    init {
        require(backoff.maxSleepMs > 0) { "Poll interval must be positive." }
        require(backoff.dueBatchSize > 0) { "Batch size must be positive." }
        require(backoff.failureBackoffBaseMs > 0) { "Base retry delay must be positive." }
        // Keeps the cap used by computeBackoffMillis at or above its base, so the cap never
        // shortens the first delay.
        require(backoff.maxFailureBackoffMs >= backoff.failureBackoffBaseMs) { "Max retry delay must be >= base retry delay." }
        require(backoff.maxSleepMs >= backoff.maxSleepMs) { "Poll ceiling must be >= poll interval." }
    }

    // Calling start again while running returns at once, because the compareAndSet only succeeds
    // once.
    fun start() {
        if (!running.compareAndSet(false, true)) return
        reconcileJob =
            backgroundScope.launch {
                // Logs STARTING under this instanceId before the optional settle delay, so the
                // event log shows the loop began even if the first pass is postponed.
                store.logEvent(instanceId, "STARTING")
                if (backoff.startupSettleMs > 0) {
                    delay(backoff.startupSettleMs)
                }
                // The loop ends when the job is cancelled: isActive turns false even though
                // runCatching would swallow the cancellation raised inside reconcile. Any other
                // failure is logged and the next wait still happens.
                while (isActive) {
                    runCatching { reconcile() }
                        .onFailure { logger.error(it) { "Automation reconciliation failed" } }
                    // A failed read is treated like having no due registration, which yields the
                    // full maxSleepMs wait.
                    val nextDue = runCatching { store.nextDueAt() }.getOrNull()
                    // Example: with maxSleepMs 60000, a registration due 5000 ms from now gives
                    // waitMs 5000, one due two hours away gives 60000, and one already overdue is
                    // clamped up to 1 ms.
                    var waitMs =
                        nextDue?.let { (it - clock()).coerceIn(1, backoff.maxSleepMs) }
                            ?: backoff.maxSleepMs
                    // Once the next due time has passed, wait at least until the earliest
                    // registration retry deadline.
                    val now = clock()
                    if (nextDue != null && nextDue <= now) {
                        val earliestRetryAt =
                            backoffs.values.minOfOrNull { it.retryAt }
                        if (earliestRetryAt != null) {
                            // Example: nextDue is already past, so waitMs is 1; if the earliest
                            // backoff retryAt is 3000 ms away, waitMs becomes 3000 rather than
                            // spinning on a due registration that is still backing off.
                            val retryWaitMs = (earliestRetryAt - now).coerceIn(1, backoff.maxSleepMs)
                            waitMs = maxOf(waitMs, retryWaitMs)
                        }
                    }
                    select<Unit> {
                        wakeChannel.onReceiveCatching {}
                        onTimeout(waitMs) {}
                    }
                }
            }
    }

    // force sets closePending, which makes the next delayFor run its registry sync even inside the
    // sync interval. The flag is consumed by that one pass.
    fun requestReconcile(force: Boolean = false) {
        if (force) closePending.set(true)
        wakeChannel.trySend(Unit)
    }

    /** Ends the current wait early, so a reconcile pass runs now. */
    fun wake() {
        requestReconcile()
    }

    // Stops intake: the next reconcile still runs the registry sync, then logs INTAKE_STOPPED and
    // returns without recovering or planning occurrences.
    fun pause() {
        closed.set(false)
        requestReconcile()
    }

    // Reopens intake and forces a registry sync on the next pass, so registrations changed while
    // paused are brought up to date before due work is planned.
    fun resume() {
        closed.set(true)
        requestReconcile(force = true)
    }

    // Per-registration retry state kept in backoffs; retryAt is an absolute clock time in
    // milliseconds.
    private data class RegistrationFailureBackoff(val failureCount: Int, val retryAt: Long)

    // A pass runs in a fixed order: registry sync (delayFor), the intake check, recovery of
    // claimable pending occurrences (awaitRetry), then one batch of due registrations. Each due
    // registration is handled on its own, so one failure only backs off that registration.
    // Cancellation thrown during persistOccurrence is rethrown.
    suspend fun reconcile() {
        val now = clock()
        // True on the first pass, when lastIdleAt is null, or when the gap since the last idle
        // pass exceeds twice the longest sleep, which only a suspended computer leaves.
        val firstWakeSinceStartOrSuspend = lastIdleAt?.let { now - it > 2 * backoff.maxSleepMs } != false
        store.logEvent(instanceId, "RECONCILING:$now")
        /**
         * Runs before the intake check, so registrations keep syncing with project schedules even
         * while intake is paused.
         */
        delayFor(now)
        if (!closed.get()) {
            store.logEvent(instanceId, "INTAKE_STOPPED:$now")
            lastIdleAt = now
            return
        }
        /**
         * Recovers pending occurrences whose claims can be taken again before new ones are planned
         * in the same pass.
         */
        awaitRetry(now)
        /**
         * At most dueBatchSize registrations per pass; any others stay due and are picked up by
         * later passes, since the loop waits only 1 ms when the next due time has passed.
         */
        val due = store.listDue(now, backoff.dueBatchSize)
        due.forEach { registration ->
            val identity = "${registration.projectId}:${registration.scheduleId}"
            // No backoff entry gives Long.MIN_VALUE, which is never after now, so the registration
            // is processed.
            val retryAt = backoffs[identity]?.retryAt ?: Long.MIN_VALUE
            if (retryAt > now) return@forEach
            runCatching { persistOccurrence(registration, now, firstWakeSinceStartOrSuspend) }
                .onSuccess { backoffs.remove(identity) }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // Retry delay doubles from 1s per failure, capped at 5 minutes.
                    val failureCount = ((backoffs[identity]?.failureCount ?: 0) + 1).coerceAtMost(16)
                    // Example: a third consecutive failure gives failureCount 3 and delayMs 1000
                    // shl 2 = 4000, so this registration is skipped until now + 4000. The shift
                    // amount is capped at 8 and the count at 16.
                    val delayMs = (1000L shl (failureCount - 1).coerceAtMost(8)).coerceAtMost(300_000L)
                    // This local backoff shadows the runtime's configuration property only inside
                    // this lambda.
                    val backoff = RegistrationFailureBackoff(failureCount, now + delayMs)
                    backoffs[identity] = backoff
                    logger.error(throwable) { reconcileFailureMessage(registration) }
                    // Marks the registration for attention in the device store and reports the
                    // same failure code to the client, both from the thrown exception's class as
                    // mapped by reconciliationFailureCode.
                    store.markAttention(
                        registration.projectId,
                        registration.scheduleId,
                        "ATTENTION",
                        reconciliationFailureCode(throwable),
                    )
                    config.reportFailure(registration, reconciliationFailureCode(throwable))
                }
        }
        /**
         * Reached only when intake is open and the batch has been walked. Together with
         * lastIdleAt, it gives the next pass its measure of how long the computer was away.
         */
        store.logEvent(instanceId, "IDLE:$now")
        lastIdleAt = now
    }

  private val wake = Channel<Unit>(Channel.CONFLATED)

  private val started = AtomicBoolean(false)

  private val closePending = AtomicBoolean(false)

  private val supervisor: CompletableJob = SupervisorJob(scope.coroutineContext[Job])

  private val automationScope = CoroutineScope(scope.coroutineContext + supervisor)

  private var idleSince: Long? = null

  // Time the last registry sync began. Starting at 0 makes the first pass sync, as long as the
  // clock reads at least one interval past zero.
  private var nextMaintenanceTickAt = 0L

  // Walks all projects and re-registers each schedule whose stored registration no longer
  // matches it; runs at most once per sync interval unless a sync was explicitly requested.
  private suspend fun delayFor(now: Long) {
    // Without a ProjectRepository or an AutomationScheduler there is nothing to sync against, so
    // the method returns and the throttle is left untouched.
    val projectRepository = auditTrail ?: return
    val registrar = listener ?: return
    // Read and cleared in one step, so a forced request is consumed even when this pass returns
    // early for some other reason.
    val closePendingValue = closePending.getAndSet(false)

    // Example: with projectionRecoveryIntervalMs 300000, a sync at 1000000 and now 1200000 gives a
    // gap of 200000, so the sync is skipped unless it was forced.
    if (!closePendingValue && now - nextMaintenanceTickAt < backoff.projectionRecoveryIntervalMs) {
      return
    }

    // Stamped before the work starts, so a project that keeps failing does not trigger a new full
    // walk on every pass.
    nextMaintenanceTickAt = now
    // Takes the current snapshot of the project list from the flow instead of observing it
    // further.
    val projects = projectRepository.observeProjects().first()
    for (project in projects) {
      // Each project is wrapped separately, so a project whose database cannot be opened is logged
      // and the remaining projects are still synced.
      runCatching {
        // The lease stays open for all of this project's schedules and is closed by use when they
        // are done or a failure escapes.
        databaseManager.acquireExisting(project.id, File(project.folderPath)).use { lease ->
          val scheduleStore = AutomationScheduleStore(lease, clockMillis = clock)
          for (schedule in scheduleStore.listSchedules()) {
            runCatching {
              // A failed registration lookup counts as no registration, which makes a live
              // schedule need a sync.
              val registration = runCatching { store.findRegistration(project.id, schedule.id) }.getOrNull()
              // Uses the live workflow name when the workflow row exists, otherwise the name
              // copied onto the schedule.
              val workflowName = scheduleStore.findWorkflow(schedule.workflowId)?.name ?: schedule.workflowName
              // Deleted schedules only need work while a registration or an unsynced state remains.
              val needsSync = if (schedule.deletedAt != null) {
                // Example: a deleted schedule with no registration but a sync state other than
                // SYNCED still syncs; with no registration and SYNCED it is left alone.
                !(registration == null && schedule.registrySyncState == SyncState.SYNCED)
              } else {
                // A live schedule is in sync only when every field matches. Names are cut to 120
                // characters before comparing, and the location is compared with the canonical
                // path of the lease's project root, so the registration stores those forms.
                !(registration != null &&
                  registration.projectName == project.name.take(120) &&
                  registration.projectLocation == lease.projectRoot.canonicalPath &&
                  registration.workflowName == workflowName.take(120) &&
                  registration.scheduleName == schedule.name.take(120) &&
                  registration.workflowId == schedule.workflowId &&
                  registration.scheduleRevision == schedule.revision &&
                  registration.rulesDigest == schedule.rulesDigest &&
                  registration.controlState == schedule.controlState &&
                  registration.definition.timezoneId == schedule.definition.timezoneId &&
                  schedule.registrySyncState == SyncState.SYNCED)
              }
              if (needsSync) {
                // The current registration, or null, is passed as recoverySnapshot so the upsert
                // has the device's view of the schedule as well as the project's.
                registrar.upsertRecord(lease, project.name, schedule, recoverySnapshot = registration)
              }
            }.onFailure { error ->
              logger.error(error) { "Failed to sync automation registry for schedule ${schedule.id}" }
              // Marking attention is itself guarded, so a store error here does not abort the
              // remaining schedules of the project.
              runCatching {
                store.markAttention(project.id, schedule.id, "ATTENTION", "REGISTRY_SYNC_FAILED")
              }
            }
          }
        }
      }.onFailure { error ->
        logger.warn(error) { "Failed to sync automation registry for project ${project.id}" }
      }
    }
  }

    // Plans the occurrences owed by one due registration, saves them in the device store, advances
    // the registration in one guarded transition, then mirrors them into the project database and
    // starts the ones that should run. A registration without nextPlannedAt has nothing due and is
    // skipped.
    private suspend fun persistOccurrence(
        registration: DeviceAutomationRegistration,
        nowMillis: Long,
        immediateDueContinuation: Boolean,
    ) {
        val plannedAt = registration.nextPlannedAt ?: return
        // Read once per registration, so every action in this plan uses the same pause reason.
        val devicePaused = store.isDevicePaused()
        // Device and automation pauses are reported with distinct reasons.
        val pauseReason = if (devicePaused) {
            "DEVICE_PAUSED"
        } else {
            "AUTOMATION_PAUSED"
        }
        // Either pause makes the planner treat the due times as paused; only the reason string
        // tells them apart.
        val paused = devicePaused ||
            registration.controlState == AutomationControlState.PAUSED
        // firstDueAt is the registration's stored next time and now is the pass time. catchUp is
        // the firstWakeSinceStartOrSuspend flag passed in from reconcile.
        val plan = registry.planRuns(
            schedule = registration.definition,
            firstDueAt = Instant.ofEpochMilli(plannedAt),
            now = Instant.ofEpochMilli(nowMillis),
            paused = paused,
            catchUp = immediateDueContinuation,
        )
        // Ids come from occurrenceKey, which depends only on project, schedule and planned time,
        // so planning the same time again yields the same id and save reports the row as already
        // present rather than inserting a duplicate.
        val occurrenceIdsByPlannedAt = plan.actions.associate { action ->
            action.occurrence.plannedAt to occurrenceKey(
                registration = registration,
                plannedAt = action.occurrence.plannedAt.toEpochMilli(),
            )
        }
        val persisted = plan.actions.map { action ->
            val plannedAtMillis = action.occurrence.plannedAt.toEpochMilli()
            val occurrenceId = requireNotNull(occurrenceIdsByPlannedAt[action.occurrence.plannedAt])
            // Writes or finds the device row. Its result carries the stored occurrence and whether
            // this call inserted it.
            val result = store.save(
                occurrenceId = occurrenceId,
                registration = registration,
                plannedAtMillis = plannedAtMillis,
                ruleIds = AutomationJsonSerializers.json.encodeToString(action.occurrence.ruleIds),
                state = if (action.action == OccurrenceState.DUE) OccurrenceState.DUE.name else action.action.name,
                reason = action.action.catchUpReason(pauseReason),
                absorbedIntoOccurrenceId = action.absorbedIntoPlannedAt?.let(occurrenceIdsByPlannedAt::get),
            )
            // A stored status that is not an OccurrenceState name gives null, and the planned
            // action is then kept unchanged.
            val recordedState = runCatching {
                OccurrenceState.valueOf(result.occurrence.status)
            }.getOrNull()
            // An existing row keeps the state it already has.
            val returnedState = recordedState?.takeIf { !result.inserted && it != action.action }
            result to if (returnedState != null) {
                action.copy(
                    action = returnedState,
                    catchUp = action.catchUp || returnedState == OccurrenceState.COALESCED,
                )
            } else {
                action
            }
        }
        // If the transition is rejected, the rows this attempt inserted are removed again.
        val transitionApplied = store.transitionPendingOccurrences(
            registration = registration,
            previousDuePlannedAt = plannedAt,
            nextPlannedAt = plan.nextPlannedAt?.toEpochMilli(),
            latestHealthState = if (persisted.any { (_, action) -> action.action == OccurrenceState.MISSED }) {
                "ATTENTION"
            } else {
                registration.healthState
            },
            latestHealthReason = if (persisted.any { (_, action) -> action.action == OccurrenceState.MISSED }) {
                "MISSED"
            } else {
                registration.healthReasonCode
            },
        )
        // Rows that existed before this attempt are not deleted; only those this call inserted are
        // removed, so a rejected transition leaves the device store as it was.
        if (!transitionApplied) {
            persisted.filter { (result, _) -> result.inserted }.forEach { (result, _) ->
                store.delete(result.occurrence.occurrenceId)
            }
            return
        }
        // Failing to open the project database is handled like a missing project rather than
        // thrown, so it does not enter the registration backoff.
        val leaseResult = runCatching {
            databaseManager.acquireExisting(
                registration.projectId,
                File(registration.projectLocation),
            )
        }
        val lease = leaseResult.getOrNull()
        if (lease == null) {
            // Only DUE rows move to WAITING_FOR_DEVICE. Later, awaitRetry and catchUp turn them
            // MISSED once they are older than catchUpMaxAgeSeconds while the folder is still
            // absent.
            persisted.filter { (_, action) -> action.action == OccurrenceState.DUE }.forEach { (result, _) ->
                store.updateStatus(
                    result.occurrence,
                    "WAITING_FOR_DEVICE",
                    "PROJECT_UNAVAILABLE",
                )
            }
            store.markAttention(
                registration.projectId,
                registration.scheduleId,
                "ATTENTION",
                "PROJECT_UNAVAILABLE",
            )
            config.recordAttention(registration, "PROJECT_UNAVAILABLE")
            return
        }
        // The project lease stays open for both steps below and is closed by use when they finish.
        lease.use {
            val scheduleStore = AutomationScheduleStore(lease, clockMillis = clock)
            // Runs first, so occurrences that others are absorbed into are already written in the
            // project database when reconcileRegistration writes the rows that point at them.
            processDueOccurrences(registration, persisted, scheduleStore, pauseReason)
            persisted.forEach { (result, action) ->
                reconcileRegistration(
                    registration,
                    scheduleStore,
                    result.occurrence,
                    action,
                    occurrenceIdsByPlannedAt,
                    nowMillis,
                    pauseReason,
                )
            }
        }
        // Catch-up may leave work behind; ask for another reconcile.
        if (plan.historyBacklogRemaining) {
            // Only a wake request: the remaining backlog is planned by a later pass, not by this
            // call.
            requestReconcile()
        }
    }

    // Persists the occurrences that other due occurrences were absorbed into.
    private suspend fun processDueOccurrences(
        registration: DeviceAutomationRegistration,
        dueItems: List<Pair<DeviceOccurrenceInsertResult, PlannedOccurrenceAction>>,
        scheduleStore: AutomationScheduleStore,
        zoneVersion: String,
    ) {
        // The planned times that other occurrences in this batch are absorbed into; each becomes a
        // row written below. zoneVersion receives the pause reason from persistOccurrence and is
        // passed to catchUpReason.
        val activeRunPlannedAt = dueItems
            .mapNotNull { (_, planned) -> planned.absorbedIntoPlannedAt }
            .toSet()
        // Without any absorption there are no target rows to write ahead.
        if (activeRunPlannedAt.isEmpty()) {
            return
        }
        val dueByPlannedAt = dueItems.associateBy { (_, planned) ->
            planned.occurrence.plannedAt
        }

        // A schedule that is gone, was edited (revision or digest changed) or is not ACTIVE is
        // left to reconcileRegistration, which blocks or flags those rows itself.
        val freshSchedule = scheduleStore.findScheduleById(registration.scheduleId) ?: return
        if (
            freshSchedule.revision != registration.scheduleRevision ||
            freshSchedule.rulesDigest != registration.rulesDigest ||
            freshSchedule.controlState != com.quameren.desktop.automation.model.AutomationControlState.ACTIVE
        ) {
            return
        }
        // Read once and used for every target row written below.
        var previousSuccessfulPlannedAt =
            scheduleStore.findLatestSuccessfulOccurrence(freshSchedule.id)?.plannedAt

        // Ascending order writes the earliest target first.
        for (sourcePlannedAt in activeRunPlannedAt.sorted()) {
            // A target time that is not among this batch's saved rows is skipped.
            val (insert, planned) = dueByPlannedAt[sourcePlannedAt] ?: continue
            val source = insert.occurrence
            val persisted = NewAutomationOccurrence(
                id = source.occurrenceId,
                scheduleId = freshSchedule.id,
                workflowId = freshSchedule.workflowId,
                workflowName = freshSchedule.workflowName,
                plannedAt = source.plannedAt,
                windowStart = source.windowStart,
                windowEnd = source.windowEnd,
                ruleIds = planned.occurrence.ruleIds,
                previousSuccessfulPlannedAt = previousSuccessfulPlannedAt,
                status = planned.action,
                reasonCode = planned.action.catchUpReason(zoneVersion),
                catchUp = planned.catchUp,
            )
            scheduleStore.persistOccurrence(persisted)
        }
    }

    // Handles one planned action for one saved device row. It checks that the project's schedule
    // still matches the registration, writes the occurrence to the project database, and then
    // either starts it through attemptOccurrence or settles it as terminal.
    private suspend fun reconcileRegistration(
        registration: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        pending: DevicePendingOccurrence,
        action: PlannedOccurrenceAction,
        runPlanByPlannedAt: Map<Instant, String>,
        now: Long,
        zoneVersion: String,
    ) {
        val snapshotSchedule = scheduleStore.findScheduleById(registration.scheduleId)
        // The schedule must exist and carry the same revision and rules digest the registration
        // was built from.
        val revisionIsCurrent = snapshotSchedule != null &&
            snapshotSchedule.revision == registration.scheduleRevision &&
            snapshotSchedule.rulesDigest == registration.rulesDigest
        // A MISSED record is still accepted for a PAUSED schedule; every other action requires
        // ACTIVE.
        val missedControlValid =
            snapshotSchedule?.controlState in setOf(
                com.quameren.desktop.automation.model.AutomationControlState.ACTIVE,
                com.quameren.desktop.automation.model.AutomationControlState.PAUSED,
            )
        val eligible = snapshotSchedule != null &&
            revisionIsCurrent &&
            (
                if (action.action == OccurrenceState.MISSED) {
                    missedControlValid
                } else {
                    snapshotSchedule.controlState ==
                        com.quameren.desktop.automation.model.AutomationControlState.ACTIVE
                }
                )
        // Only a DUE row is blocked and finished on the device; other actions are left as saved
        // and just raise REGISTRY_OUT_OF_SYNC attention in the store and the client.
        if (!eligible) {
            if (action.action == OccurrenceState.DUE) {
                val blockedPending = store.updateStatus(
                    pending,
                    "BLOCKED",
                    "REGISTRY_OUT_OF_SYNC",
                )
                store.finishOccurrence(blockedPending.occurrenceId)
            }
            store.markAttention(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                status = "ATTENTION",
                reasonCode = "REGISTRY_OUT_OF_SYNC",
            )
            config.recordAttention(registration, "REGISTRY_OUT_OF_SYNC")
            return
        }
        val schedule = snapshotSchedule
        val previousSuccessfulPlannedAt =
            scheduleStore.findLatestSuccessfulOccurrence(schedule.id)?.plannedAt
        // Prefers the absorbing id already stored on the device row, and falls back to looking up
        // the planned absorbing time in this plan's id map.
        val absorbedIntoOccurrenceId = pending.absorbedIntoOccurrenceId
            ?: action.absorbedIntoPlannedAt?.let { plannedAt -> runPlanByPlannedAt[plannedAt] }
        val persisted = NewAutomationOccurrence(
            id = pending.occurrenceId,
            scheduleId = schedule.id,
            workflowId = schedule.workflowId,
            workflowName = schedule.workflowName,
            plannedAt = pending.plannedAt,
            windowStart = pending.windowStart,
            windowEnd = pending.windowEnd,
            ruleIds = action.occurrence.ruleIds,
            previousSuccessfulPlannedAt = previousSuccessfulPlannedAt,
            absorbedIntoOccurrenceId = absorbedIntoOccurrenceId,
            status = action.action,
            reasonCode = action.action.catchUpReason(zoneVersion),
            catchUp = action.catchUp,
        )
        // Returns the stored project row, which attemptOccurrence then uses as the expected
        // current state for its transitions.
        val occurrence = scheduleStore.persistOccurrence(persisted)
        // A non-terminal state goes through the failure budget, overlap policy and claim in
        // attemptOccurrence, which hands it to handleOccurrence; it is not finished here.
        if (!action.action.isTerminal()) {
            attemptOccurrence(registration, scheduleStore, occurrence, pending, action.catchUp, now)
            return
        }
        // MISSED is written to the project database above; here it is also reported to the client
        // as attention.
        if (action.action == OccurrenceState.MISSED) {
            config.recordAttention(registration, "MISSED_DURING_RECOVERY")
        }
        // checkRegistered returns false only when completing a one-time schedule could not be
        // saved; the device row is then left unfinished so a later pass can try again.
        if (checkRegistered(registration, scheduleStore, pending.occurrenceId)) {
            store.finishOccurrence(pending.occurrenceId)
        }
    }

    private val log: KLogger = KotlinLogging.logger {}

    // Gates run in order: the consecutive-failure budget, the failure backoff, overlap with active
    // runs, and finally the device claim. Only an occurrence that passes all four is started
    // through handleOccurrence.
    private suspend fun attemptOccurrence(
        reg: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        occ: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
        isCatchUp: Boolean,
        now: Long,
    ) {
        // Newest-first streak of finished failed or blocked runs since the schedule was enabled,
        // stopping at the first success.
        val recentFailures = loadRecentFailures(scheduleStore, reg.scheduleId)
        // Example: with autoPauseAfterConsecutiveFailures 3 and a streak of 3, the occurrence
        // becomes PAUSED with AUTO_PAUSED_FAILURE_BUDGET and the schedule itself is paused. A
        // threshold of 0 turns this gate off.
        if (backoff.autoPauseAfterConsecutiveFailures > 0 && recentFailures.size >= backoff.autoPauseAfterConsecutiveFailures) {
            handleRegistrationFailure(scheduleStore, occ, pending, OccurrenceState.PAUSED, "AUTO_PAUSED_FAILURE_BUDGET")
            pauseForFailureBudget(reg, scheduleStore, occ.id)
            return
        }

        // The first element is the newest failure, since the failure pages are walked downward by
        // planned time.
        val lastFailureAt = recentFailures.firstOrNull()?.finishedAt
        if (lastFailureAt != null) {
            // Example: base 30000 ms with 2 failures gives 60000 ms; a failure finished at T with
            // now at T + 40000 is blocked. handleRegistrationFailure skips the budget check for
            // this reason code.
            val retryAt = lastFailureAt + computeBackoffMillis(recentFailures.size)
            if (now < retryAt) {
                handleRegistrationFailure(scheduleStore, occ, pending, OccurrenceState.BLOCKED, "AUTOMATION_FAILURE_BACKOFF")
                return
            }
        }

        // Workflow busy or another occurrence of this schedule active: apply the overlap policy.
        val activeOcc = scheduleStore.listOccurrencesPage(reg.scheduleId, Long.MAX_VALUE, 500)
            .any { it.id != occ.id && it.status in setOf(OccurrenceState.STARTING, OccurrenceState.RUNNING) }
        // Busy when the coordinator reports an active run of the workflow in this project, or when
        // another occurrence among the schedule's newest 500 rows is STARTING or RUNNING.
        val isLocallyBusy = builder.hasActiveRun(reg.workflowId, reg.projectId) || activeOcc
        if (isLocallyBusy) {
            // SKIP_NEW marks this occurrence SKIPPED_OVERLAP in both stores. The device claim is
            // released only when checkRegistered succeeds, so a one-time schedule that could not
            // be completed keeps its claim.
            if (reg.definition.overlapPolicy == ScheduleOverlapPolicy.SKIP_NEW) {
                scheduleStore.transitionOccurrence(occ.id, occ.status, AutomationOccurrenceTransition(
                    target = OccurrenceState.SKIPPED_OVERLAP,
                    reasonCode = "WORKFLOW_ALREADY_ACTIVE",
                ))
                val updatedPending = store.updateStatus(pending, "SKIPPED_OVERLAP", "WORKFLOW_ALREADY_ACTIVE")
                if (checkRegistered(reg, scheduleStore, updatedPending.occurrenceId)) store.releaseClaim(updatedPending.occurrenceId)
            } else {
                // Queue this occurrence and coalesce the other queued ones into it.
                reconcileOne(reg, scheduleStore, occ, pending)
                // The project row moves to QUEUED only while it is still DUE, while the device row
                // is set to QUEUED in either case.
                if (occ.status == OccurrenceState.DUE) {
                    scheduleStore.transitionOccurrence(occ.id, OccurrenceState.DUE, AutomationOccurrenceTransition(
                        target = OccurrenceState.QUEUED,
                        queueReason = "WORKFLOW_OVERLAP",
                        catchUp = isCatchUp,
                    ))
                }
                store.updateStatus(pending, "QUEUED", "WORKFLOW_OVERLAP", null, null, null)
            }
            return
        }

        // Only start the occurrence once this device holds the claim on it.
        val claimed = store.tryClaim(pending, instanceId, now + backoff.claimLeaseMs) ?: return
        handleOccurrence(reg, scheduleStore, occ, claimed, isCatchUp, now)
    }

    /**
     * Coalesces the other QUEUED pending occurrences of the schedule into [pending]: a
     * schedule-store row that is still QUEUED moves to COALESCED, and a device row that is still
     * QUEUED is marked COALESCED and its claim released. Rows in any other state are left as they are.
     */
    private suspend fun reconcileOne(
        reg: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        occ: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
    ) {
        // Reads only the first 500 pending device rows of the schedule.
        val others = store.listPendingPage(
            projectId = reg.projectId,
            scheduleId = reg.scheduleId,
            limit = 500,
        )
            .filter { it.occurrenceId != pending.occurrenceId && it.status == "QUEUED" }
        for (other in others) {
            val liveOther = scheduleStore.findOccurrenceById(other.occurrenceId)
            if (liveOther != null && liveOther.status == OccurrenceState.QUEUED) {
                scheduleStore.transitionOccurrence(liveOther.id, OccurrenceState.QUEUED, AutomationOccurrenceTransition(
                    target = OccurrenceState.COALESCED,
                    reasonCode = "QUEUE_ONE_LATEST",
                    absorbedIntoOccurrenceId = occ.id,
                ))
            }
            // The device row is re-read, so a row that changed state since the page was read is
            // not coalesced.
            val currentOther = store.findPending(other.occurrenceId) ?: continue
            if (currentOther.status != "QUEUED") continue
            val coalesced = store.updateStatus(
                currentOther,
                "COALESCED",
                "QUEUE_ONE_LATEST",
                pending.occurrenceId,
                null,
                null,
            )
            store.releaseClaim(coalesced.occurrenceId)
        }
    }

    // Starts the workflow run for one claimed occurrence. It first reuses a finished run recorded
    // under the same run request id, then builds trigger provenance, moves the occurrence to
    // STARTING, and calls the coordinator. The terminal snapshot is processed later, off this
    // call, by an OccurrenceFinalizer.
    private suspend fun handleOccurrence(
        registration: DeviceAutomationRegistration,
        schedules: AutomationScheduleStore,
        occurrence: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
        catchUp: Boolean,
        now: Long,
    ) {
        // Fast path: if a terminal run already exists for this occurrence,
        // build a CoordinatedRunSnapshot from the persisted row and report it immediately.
        val existingTerminalRun = database.queries.selectRunTaskById(
            scheduleKey(occurrence.id),
        ).executeAsOneOrNull()
        // The run task is looked up by scheduleKey of the occurrence id, the same id used as
        // runRequestId below, so an occurrence started before is matched to its earlier run
        // instead of being started again.
        if (existingTerminalRun != null && existingTerminalRun.status in FINAL_STATUS_NAMES) {
            val savedRequest = RunRequest(
                runRequestId = existingTerminalRun.runRequestId,
                projectId = registration.projectId,
                projectRoot = File(registration.projectLocation),
                workflowId = registration.workflowId,
                source = RunSource.SCHEDULE,
                scheduleId = registration.scheduleId,
                occurrenceId = occurrence.id,
            )
            val statusEnum = parseOutcome(existingTerminalRun.status)
            val projectRelativeArtifactPath = existingTerminalRun.runRelativePath
            // Turned into an absolute path against the project location; reportRunStatus
            // relativizes it back against the request's project root.
            val fullyQualifiedArtifactPath = projectRelativeArtifactPath
                ?.let { File(registration.projectLocation, it).absolutePath }
            val terminal = CoordinatedRunSnapshot(
                request = savedRequest,
                status = statusEnum,
                reasonCode = existingTerminalRun.reasonCode,
                runId = existingTerminalRun.runId,
                runPath = fullyQualifiedArtifactPath,
                workflowRevision = existingTerminalRun.workflowRevision,
                runSpecHash = existingTerminalRun.runSpecHash,
                createdAt = existingTerminalRun.createdAt,
                updatedAt = existingTerminalRun.updatedAt,
                startedAt = existingTerminalRun.startedAt,
                finishedAt = existingTerminalRun.finishedAt,
            )
            reportRunStatus(schedules, occurrence, pending, terminal)
            return
        }

        // A workflow that is not in the project database blocks the occurrence with
        // WORKFLOW_MISSING and releases or keeps its claim by the usual rules.
        val workflow = buildWorkflow(schedules, registration.workflowId)
        if (workflow == null) {
            handleRegistrationFailure(
                schedules, occurrence, pending,
                OccurrenceState.BLOCKED, "WORKFLOW_MISSING",
            )
            return
        }

        // Previous planned time and latest successful planned time for the trigger context.
        val previousPlannedAt: Long? = schedules.listOccurrencesPage(
            registration.scheduleId,
            occurrence.plannedAt,
            1,
        ).firstOrNull()?.plannedAt
        val previousSuccessful = schedules.findLatestSuccessfulOccurrence(registration.scheduleId)
        val previousSuccessfulDate: Long? = previousSuccessful?.plannedAt

        // Occurrences that were coalesced into this one.
        val coalescedOccurrences = schedules.listOccurrencesPage(
            registration.scheduleId,
            Long.MAX_VALUE,
            500,
        ).filter { it.status == OccurrenceState.COALESCED && it.absorbedIntoOccurrenceId == occurrence.id }

        // Trigger provenance.
        val actualStartAt = now
        // windowStart is the earliest windowStart of the coalesced rows (their plannedAt where
        // windowStart is null), and otherwise the previous planned time. Example: coalesced rows
        // at 09:00 and 10:00 and this one at 11:00 give a window from 09:00 to 11:00.
        val provenance = ScheduleTriggerProvenance(
            deviceId = store.deviceId(),
            scheduleId = registration.scheduleId,
            occurrenceId = occurrence.id,
            plannedAt = occurrence.plannedAt,
            windowStart = coalescedOccurrences.minOfOrNull { it.windowStart ?: it.plannedAt } ?: previousPlannedAt,
            windowEnd = occurrence.plannedAt,
            previousPlannedAt = previousPlannedAt,
            previousSuccessfulPlannedAt = previousSuccessfulDate,
            timezoneId = registration.definition.timezoneId,
            ruleIds = occurrence.ruleIds,
            catchUp = catchUp,
            coalescedCount = coalescedOccurrences.size,
            coalescedFrom = coalescedOccurrences.minOfOrNull { it.plannedAt },
            coalescedThrough = coalescedOccurrences.maxOfOrNull { it.plannedAt },
            actualStartAt = actualStartAt,
        )

        // Build the TriggerExecutionContext from the provenance.
        val triggerContext = TriggerExecutionContext(
            triggerType = provenance.triggerType,
            scheduleId = provenance.scheduleId,
            occurrenceId = provenance.occurrenceId,
            plannedAtEpochMs = provenance.plannedAt,
            windowStartEpochMs = provenance.windowStart,
            windowEndEpochMs = provenance.windowEnd,
            previousPlannedAtEpochMs = provenance.previousPlannedAt,
            previousSuccessfulPlannedAtEpochMs = provenance.previousSuccessfulPlannedAt,
            timezoneId = provenance.timezoneId,
            ruleIds = provenance.ruleIds,
            catchUp = provenance.catchUp,
            coalescedCount = provenance.coalescedCount,
            actualStartAtEpochMs = provenance.actualStartAt,
        )

        // Fetch the workflow revision for metadata.
        val workflowRevision = schedules.findWorkflowRevision(registration.workflowId)

        // Durably record STARTING with trigger provenance before calling the coordinator.
        // Accept either DUE or QUEUED as the source state.
        val startingOccurrence = if (occurrence.status == OccurrenceState.STARTING) {
            // Already in STARTING: no transition needed.
            occurrence
        } else {
            // Any state other than QUEUED is passed as DUE to the transition's expectedState.
            val sourceState = when (occurrence.status) {
                OccurrenceState.QUEUED -> OccurrenceState.QUEUED
                else -> OccurrenceState.DUE
            }
            // Example: with normalLatenessGraceMs 60000, an occurrence planned at 10:00:00 and
            // started at 10:02:00 has delayMs 120000 and is marked late.
            val lateStart = (now - occurrence.plannedAt) > backoff.normalLatenessGraceMs
            schedules.transitionOccurrence(
                occurrenceId = occurrence.id,
                expectedState = sourceState,
                request = AutomationOccurrenceTransition(
                    target = OccurrenceState.STARTING,
                    startedAt = now,
                    runRequestId = scheduleKey(occurrence.id),
                    triggerContextJson = AutomationJsonSerializers.json
                        .encodeToString(ScheduleTriggerProvenance.serializer(), provenance),
                    delayMs = now - occurrence.plannedAt,
                    late = lateStart,
                    catchUp = catchUp,
                    workflowRevision = workflowRevision,
                ),
            )
        }

        // Resolve saved large fan-out authorization from schedule policy into typed domain value.
        val scheduleRecord = schedules.findScheduleById(registration.scheduleId)
        val fanOutPolicyJson = scheduleRecord?.unattendedFanOutPolicyJson
        val fanOutAuthorization = fanOutPolicyJson?.let { policyJson ->
            LargeFanOutAuthorization.Acknowledgement(
                schedulerRevision = registration.scheduleRevision,
                policyDigest = FanOutPolicyCodec.digestText(policyJson),
            )
        }

        // Build RunRequest with schedule source and occurrence id.
        val runRequest = RunRequest(
            runRequestId = scheduleKey(occurrence.id),
            projectId = registration.projectId,
            projectRoot = File(registration.projectLocation),
            workflowId = registration.workflowId,
            source = RunSource.SCHEDULE,
            sourceClient = SystemActorClient,
            scheduleId = registration.scheduleId,
            occurrenceId = occurrence.id,
            expectedWorkflowRevision = workflowRevision,
            largeFanOutAuthorization = fanOutAuthorization,
            triggerContextJson = AutomationJsonSerializers.json
                .encodeToString(ScheduleTriggerProvenance.serializer(), provenance),
            triggerExecutionContext = triggerContext,
            timezoneRulesVersion = latestZoneVersion(registration.definition.timezoneId),
        )

        // tickAction and the logger setup run inside the same try as startRun, so their exceptions
        // follow the same handling.
        val handle = try {
            tickAction()
            // Wire UiLoggerContext from the activity logger when available.
            val loggerContext = activityLogger?.let { LogStore ->
                UiLoggerContext.create(workflow.id, workflow.name, LogStore, registration.projectId)
                    ?: UiLoggerContext.createNoOp()
            } ?: UiLoggerContext.createNoOp()
            builder.startRun(runRequest, workflow, loggerContext)
        } catch (stateError: BuilderStateException) {
            // WORKFLOW_ALREADY_ACTIVE applies the overlap policy, INTAKE_STOPPED puts the
            // occurrence back in the queue, and any other stage blocks it with the stage as its
            // reason code.
            when (stateError.stage) {
                "WORKFLOW_ALREADY_ACTIVE" -> {
                    handleOverlap(registration, schedules, startingOccurrence, pending, catchUp)
                }
                "INTAKE_STOPPED" -> {
                    queueRun(schedules, startingOccurrence, pending, catchUp)
                }
                else -> {
                    handleRegistrationFailure(
                        schedules, startingOccurrence, pending,
                        OccurrenceState.BLOCKED, stateError.stage,
                    )
                }
            }
            return
        } catch (throwable: Throwable) {
            // Cancellation is passed on. Any other failure from the coordinator or the tick is
            // recorded as FAILED rather than BLOCKED.
            if (throwable is CancellationException) throw throwable
            logger.error(throwable) { "Could not start Automation occurrence ${occurrence.id}" }
            handleRegistrationFailure(
                schedules, startingOccurrence, pending,
                OccurrenceState.FAILED, "COORDINATOR_FAILED",
            )
            return
        }

        // Periodically extend the occurrence lease in the background while the run is active.
        val leaseExtensionJob = backgroundScope.launch {
            while (isActive) {
                val leaseInterval = (backoff.claimLeaseMs / 2).coerceAtLeast(1_000L)
                delay(leaseInterval)
                if (!store.extendLease(
                        pending.occurrenceId,
                        instanceId,
                        clock() + backoff.claimLeaseMs,
                    )
                ) {
                    break
                }
            }
        }
        // Subscribe to the terminal snapshot off the runtime loop.
        backgroundScope.launch {
            OccurrenceFinalizer(
                handle = handle,
                runtime = this@AutomationRuntime,
                occurrence = pending,
                job = leaseExtensionJob,
                registration = registration,
                stored = occurrence,
            ).run(this)
        }
    }

    // Opens the registration's project database and passes a schedule store bound to it. If the
    // lease cannot be acquired, block is not run and nothing is reported.
    internal suspend fun withDatabaseLease(
        registration: DeviceAutomationRegistration,
        block: suspend (AutomationScheduleStore) -> Unit
    ) {
        val lease = runCatching {
            databaseManager.acquireExisting(
                registration.projectId,
                File(registration.projectLocation)
            )
        }.getOrNull() ?: return
        lease.use { block(AutomationScheduleStore(it, clockMillis = clock)) }
    }

    // Keeps the pending row's current status but sets its reason to FINALIZATION_RETRY, and raises
    // attention with the same code. cause only feeds the log message, which is written only when
    // logFailure is true and the update itself fails.
    internal fun releaseForRetry(
        occurrence: DevicePendingOccurrence,
        logFailure: Boolean = true,
        cause: Throwable
    ) {
        runCatching {
            store.findPending(occurrence.occurrenceId)?.let {
                store.updateStatus(it, it.status, "FINALIZATION_RETRY")
                store.markAttention(
                    occurrence.projectId,
                    occurrence.scheduleId,
                    "ATTENTION",
                    "FINALIZATION_RETRY"
                )
            }
        }.onFailure {
            if (logFailure) {
                logger.error(it) { releaseFailureMessage(occurrence, cause) }
            }
        }
    }

    // Used when the coordinator has stopped intake: the STARTING row returns to QUEUED with
    // APP_SHUTTING_DOWN and its start metadata is reset, so a later start records fresh values.
    // The claim is not released here.
    private suspend fun queueRun(
        scheduleStore: AutomationScheduleStore,
        row: StoredAutomationOccurrence,
        occurrence: DevicePendingOccurrence,
        catchUp: Boolean
    ) {
        scheduleStore.transitionOccurrence(
            occurrenceId = row.id,
            expectedState = OccurrenceState.STARTING,
            request = AutomationOccurrenceTransition(
                target = OccurrenceState.QUEUED,
                queueReason = "APP_SHUTTING_DOWN",
                catchUp = catchUp,
                resetStartMetadata = true
            )
        )
        store.findPending(occurrence.occurrenceId)?.let {
            store.updateStatus(it, "QUEUED", "APP_SHUTTING_DOWN")
        }
    }

    // Applies the overlap policy when the coordinator itself reports the workflow active, so the
    // expected state is STARTING rather than DUE. A device row that no longer exists ends the call
    // before either store is touched.
    private suspend fun handleOverlap(
        registration: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        row: StoredAutomationOccurrence,
        occurrence: DevicePendingOccurrence,
        catchUp: Boolean
    ) {
        val stored = store.findPending(occurrence.occurrenceId) ?: return
        if (registration.definition.overlapPolicy ==
            ScheduleOverlapPolicy.SKIP_NEW
        ) {
            scheduleStore.transitionOccurrence(
                occurrenceId = row.id,
                expectedState = OccurrenceState.STARTING,
                request = AutomationOccurrenceTransition(
                    target = OccurrenceState.SKIPPED_OVERLAP,
                    reasonCode = "WORKFLOW_ALREADY_ACTIVE"
                )
            )
            val skipped = store.updateStatus(
                stored,
                "SKIPPED_OVERLAP",
                "WORKFLOW_ALREADY_ACTIVE"
            )
            if (checkRegistered(registration, scheduleStore, skipped.occurrenceId)) {
                store.releaseClaim(skipped.occurrenceId)
            }
            return
        }
        // Queue policy: the project row goes back to QUEUED with its start metadata reset, and the
        // other queued occurrences are coalesced into it using the updated device row.
        val queuedRow = scheduleStore.transitionOccurrence(
            occurrenceId = row.id,
            expectedState = OccurrenceState.STARTING,
            request = AutomationOccurrenceTransition(
                target = OccurrenceState.QUEUED,
                queueReason = "WORKFLOW_OVERLAP",
                catchUp = catchUp,
                resetStartMetadata = true
            )
        )
        reconcileOne(
            registration,
            scheduleStore,
            queuedRow,
            store.updateStatus(stored, "QUEUED", "WORKFLOW_OVERLAP")
        )
    }

    // delay holds the pass's current time and is passed to listClaimable and catchUp. Each
    // claimable occurrence is recovered on its own, so one failure is logged and marked while the
    // rest continue.
    private suspend fun awaitRetry(delay: Long) {
        store.listClaimable(delay).forEach { occurrence ->
            runCatching {
                catchUp(occurrence, delay)
            }.onFailure { error ->
                logger.error(error) {
                    recoverFailureMessage(occurrence)
                }
                runCatching {
                    store.markAttention(
                        occurrence.projectId,
                        occurrence.scheduleId,
                        "ATTENTION",
                        reconciliationFailureCode(error)
                    )
                }
            }
        }
    }

    /**
     * Reconciles one pending device occurrence with the canonical occurrence kept in its project database,
     * recording it as missed, waiting, cancelled or paused, or handing it on for execution.
     */
    private suspend fun catchUp(
        occurrence: DevicePendingOccurrence,
        now: Long,
    ) {
        val registration = store.findRegistration(occurrence.projectId, occurrence.scheduleId) ?: return
        // Example: catchUpMaxAgeSeconds 3600, planned at 08:00 and now 09:30 gives 5400000 >
        // 3600000, so the row becomes MISSED with CATCH_UP_EXPIRED; otherwise it stays
        // WAITING_FOR_DEVICE. The claim is cleared either way.
        if (occurrence.status == OccurrenceState.WAITING_FOR_DEVICE.name && !File(registration.projectLocation).isDirectory) {
            val expired = now - occurrence.plannedAt > registration.definition.catchUpMaxAgeSeconds * 1000L
            store.updateStatus(
                occurrence,
                if (expired) OccurrenceState.MISSED.name else OccurrenceState.WAITING_FOR_DEVICE.name,
                if (expired) "CATCH_UP_EXPIRED" else "PROJECT_UNAVAILABLE",
                claimOwner = null,
                claimExpiresAt = null,
            )
            if (expired) config.reportOutcome(registration, OccurrenceState.MISSED.name)
            return
        }
        // A project database that cannot be opened ends the call quietly; the row stays for a
        // later pass.
        val lease =
            runCatching {
                databaseManager.acquireExisting(registration.projectId, File(registration.projectLocation))
            }.getOrNull() ?: return
        lease.use {
            val projectStore = AutomationScheduleStore(lease, clockMillis = clock)
            val existingStatus =
                occurrence.status.let { name ->
                    runCatching { OccurrenceState.valueOf(name) }.getOrNull()
                }
            // A device status that names no OccurrenceState, or names a non-terminal one, leaves
            // canonicalTerminal null.
            val canonicalTerminal = existingStatus?.takeIf { it.isTerminal }
            // A terminal state reached on the device is copied into the project database; a terminal
            // row never runs.
            if (canonicalTerminal != null) {
                val ruleIds =
                    runCatching {
                        // Unreadable rule id JSON falls back to an empty list instead of failing
                        // the recovery.
                        AutomationJsonSerializers.json().decodeFromString<List<String>>(occurrence.ruleIdsJson)
                    }.getOrElse { emptyList() }
                projectStore.persistOccurrence(
                    NewAutomationOccurrence(
                        occurrence.occurrenceId, occurrence.scheduleId, registration.workflowId, registration.workflowName,
                        occurrence.plannedAt, occurrence.windowStart, occurrence.windowEnd,
                        ruleIds, status = canonicalTerminal,
                        reasonCode = occurrence.reasonCode,
                    ),
                )
                if (checkRegistered(registration, projectStore, occurrence.occurrenceId)) {
                    store.finishOccurrence(occurrence.occurrenceId)
                }
                return
            }
            val canonical =
                projectStore.findOccurrenceById(occurrence.occurrenceId) ?: run {
                    val ruleIds =
                        runCatching {
                            AutomationJsonSerializers.json().decodeFromString<List<String>>(occurrence.ruleIdsJson)
                        }.getOrElse { emptyList() }
                    // An occurrence older than the catch-up age is recorded here and settled as
                    // missed below, so it never runs.
                    projectStore.persistOccurrence(
                        NewAutomationOccurrence(
                            occurrence.occurrenceId, occurrence.scheduleId, registration.workflowId, registration.workflowName,
                            occurrence.plannedAt, occurrence.windowStart, occurrence.windowEnd, ruleIds,
                        ),
                    )
                }
            // A run that is still active in the builder is left alone and the occurrence is retried later.
            if (canonical.status in setOf(OccurrenceState.STARTING, OccurrenceState.RUNNING)) {
                val run = builder.snapshot(scheduleKey(canonical.id))
                if (run != null && run.status.name !in FINAL_STATUS_NAMES) {
                    // Keeps the status and reason but renews this instance's claim for another
                    // claimLeaseMs, so the row is not picked up again while the run continues.
                    store.updateStatus(occurrence, occurrence.status, occurrence.reasonCode, claimOwner = instanceId, claimExpiresAt = now + backoff.claimLeaseMs)
                    return
                }
            }
            val schedule = projectStore.findScheduleById(occurrence.scheduleId)
            // Checked in order: a device pause wins, then a missing schedule or one with pausedAt
            // set is cancelled, then OFF or COMPLETED is cancelled, then a PAUSED schedule pauses
            // the occurrence.
            val controlPolicy =
                when {
                    store.isDevicePaused() -> OccurrenceState.PAUSED to "DEVICE_PAUSED"

                    schedule == null || schedule.pausedAt != null -> OccurrenceState.CANCELLED to "AUTOMATION_TURNED_OFF"

                    schedule.controlState in setOf(AutomationControlState.OFF, AutomationControlState.COMPLETED) -> {
                        OccurrenceState.CANCELLED to "AUTOMATION_TURNED_OFF"
                    }

                    schedule.controlState == AutomationControlState.PAUSED -> OccurrenceState.PAUSED to "AUTOMATION_PAUSED"

                    else -> null
                }
            // Both stores are updated and the device row finished without a checkRegistered call;
            // a terminal canonical row skips this and goes on to the expiry check.
            if (controlPolicy != null && !canonical.status.isTerminal) {
                val (targetState, reasonCode) = controlPolicy
                projectStore.transitionOccurrence(
                    canonical.id,
                    canonical.status,
                    AutomationOccurrenceTransition(targetState, reasonCode),
                )
                val pending = store.findPending(occurrence.occurrenceId)
                if (pending != null) {
                    val updated = store.updateStatus(pending, targetState.name, reasonCode, claimOwner = null, claimExpiresAt = null)
                    store.finishOccurrence(updated.occurrenceId)
                }
                return
            }
            // Only states that have not started can expire, using the same age rule as the
            // WAITING_FOR_DEVICE case above.
            val expired =
                canonical.status in setOf(OccurrenceState.DUE, OccurrenceState.WAITING_FOR_DEVICE, OccurrenceState.QUEUED) &&
                    now - canonical.plannedAt > registration.definition.catchUpMaxAgeSeconds * 1000L
            if (expired) {
                projectStore.transitionOccurrence(
                    canonical.id,
                    canonical.status,
                    AutomationOccurrenceTransition(OccurrenceState.MISSED, "CATCH_UP_EXPIRED"),
                )
                val pending = store.findPending(occurrence.occurrenceId)
                if (pending != null) {
                    val updated = store.updateStatus(pending, "MISSED", "CATCH_UP_EXPIRED", claimOwner = null, claimExpiresAt = null)
                    if (checkRegistered(registration, projectStore, updated.occurrenceId)) {
                        store.finishOccurrence(updated.occurrenceId)
                    }
                }
                config.reportOutcome(registration, OccurrenceState.MISSED.name)
                return
            }
            // Anything left is started again with the catchUp flag stored on the project row.
            handleOccurrence(registration, projectStore, canonical, occurrence, canonical.catchUp, now)
        }
    }

    // Records a coordinator snapshot on the occurrence in two steps, STARTING to RUNNING and then
    // RUNNING to the terminal state. It then updates the device row and health, reports to the
    // client, checks the failure budget and one-time completion, and finishes the device row.
    internal suspend fun reportRunStatus(
        persistence: AutomationScheduleStore,
        occurrence: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
        snapshot: CoordinatedRunSnapshot,
    ) {
        val current = persistence.findOccurrenceById(occurrence.id) ?: return
        // Any coordinator status not listed, such as timed out or hung, is recorded as FAILED.
        val target = when (snapshot.status) {
            CoordinatedRunStatus.SUCCEEDED -> OccurrenceState.SUCCEEDED
            CoordinatedRunStatus.PARTIAL_SUCCESS -> OccurrenceState.PARTIAL_SUCCESS
            CoordinatedRunStatus.CANCELLED -> OccurrenceState.CANCELLED
            CoordinatedRunStatus.BLOCKED -> OccurrenceState.BLOCKED
            else -> OccurrenceState.FAILED
        }
        // Example: project root /p and run path /p/runs/a give "runs/a"; backslashes become
        // forward slashes, and a path that cannot be relativized gives null.
        val relativeRunPath = snapshot.runPath?.let {
            runCatching { snapshot.request.projectRoot.toPath().relativize(File(it).toPath()).toString().replace('\\', '/') }.getOrNull()
        }
        var row = current
        // A run blocked before it started is finished straight from STARTING
        val expected = when {
            // A BLOCKED result while still STARTING goes straight to BLOCKED without passing
            // through RUNNING.
            current.status == OccurrenceState.STARTING && target == OccurrenceState.BLOCKED ->
                OccurrenceState.STARTING
            current.status == OccurrenceState.STARTING -> {
                row = persistence.transitionOccurrence(
                    current.id,
                    OccurrenceState.STARTING,
                    AutomationOccurrenceTransition(
                        target = OccurrenceState.RUNNING,
                        runRequestId = snapshot.request.runRequestId,
                        runId = snapshot.runId,
                        runRelativePath = relativeRunPath,
                        workflowRevision = snapshot.workflowRevision,
                        runSpecHash = snapshot.runSpecHash,
                    ),
                )
                OccurrenceState.RUNNING
            }
            else -> OccurrenceState.RUNNING
        }
        // A row in any other state returns here, with no write to either store and no report.
        if (row.status != expected) return
        persistence.transitionOccurrence(
            row.id,
            expected,
            AutomationOccurrenceTransition(
                target = target,
                reasonCode = snapshot.reasonCode
                    ?: if (target == OccurrenceState.SUCCEEDED) null else snapshot.status.name,
                safeDetail = snapshot.message.takeIf { snapshot.reasonCode == "RUN_START_MID_WORKFLOW" },
                runRequestId = snapshot.request.runRequestId,
                runId = snapshot.runId,
                runRelativePath = relativeRunPath,
                workflowRevision = snapshot.workflowRevision,
                runSpecHash = snapshot.runSpecHash,
                finishedAt = snapshot.finishedAt ?: clock(),
            ),
        )

        // The device row gets the terminal state and reason while keeping its current claim owner
        // and expiry.
        val scheduleRow = store.findPending(pending.occurrenceId)
        val reported = scheduleRow?.let {
            store.updateStatus(
                it,
                target.name,
                snapshot.reasonCode,
                claimOwner = it.claimOwner,
                claimExpiresAt = it.claimExpiresAt,
            )
        }
        // Goes through recordAttention, which leaves an auto-pause health reason in place while
        // the schedule is not ACTIVE.
        recordAttention(
            scheduleStore = persistence,
            projectId = pending.projectId,
            scheduleId = pending.scheduleId,
            status = if (target == OccurrenceState.SUCCEEDED) "HEALTHY" else "ATTENTION",
            reasonCode = snapshot.reasonCode,
        )
        if (target == OccurrenceState.SUCCEEDED) {
            client.clearRunFailure(pending.projectId, pending.scheduleId)
        } else {
            store.findRegistration(pending.projectId, pending.scheduleId)?.let { registration ->
                client.reportFailure(registration, snapshot.reasonCode ?: "RUN_FAILED")
            }
        }
        // Re-read after the reports above, and used both for the budget check and for one-time
        // completion.
        val registration = store.findRegistration(pending.projectId, pending.scheduleId)
        if (registration != null && target in FAILURE_STATES) {
            pauseForFailureBudget(registration, persistence, occurrence.id)
        }
        // With no registration left, the device row is finished without any completion check.
        val keepRegistration = registration?.let {
            checkRegistered(it, persistence, occurrence.id)
        } ?: true
        if (keepRegistration && reported != null) store.finishOccurrence(reported.occurrenceId)
        // Wakes the loop for another pass after every finished run.
        requestReconcile()
    }

    // The same AutomationClient instance as config, used under a second name.
    private val client: AutomationClient = config

    private var runningJob: Job? = null

    // Moves the project row from its current state to the given state and reason, updates the
    // device row when present, and raises attention. It then applies the failure budget and
    // one-time completion, and finally decides whether the claim is released.
    private suspend fun handleRegistrationFailure(
        localStore: AutomationScheduleStore,
        occurrence: StoredAutomationOccurrence,
        pendingOccurrence: DevicePendingOccurrence,
        status: OccurrenceState,
        reasonCode: String,
    ) {
        // The occurrence's own status is used as expectedState, so the transition starts from the
        // state this caller last read.
        localStore.transitionOccurrence(
            occurrenceId = occurrence.id,
            expectedState = occurrence.status,
            request =
                AutomationOccurrenceTransition(
                    target = status,
                    reasonCode = reasonCode,
                ),
        )
        val claimedOccurrence = store.findPending(pendingOccurrence.occurrenceId)?.let { current ->
            store.updateStatus(current, status = status.name, reasonCode = reasonCode)
        }
        recordAttention(
            localStore,
            pendingOccurrence.projectId,
            pendingOccurrence.scheduleId,
            "ATTENTION",
            reasonCode,
        )
        val registration = store.findRegistration(
            projectId = pendingOccurrence.projectId,
            scheduleId = pendingOccurrence.scheduleId,
        )
        registration?.let { registered ->
            client.recordAttention(registration = registered, reasonCode = reasonCode)
        }

        // With no registration the claim is always released. Otherwise checkRegistered decides, so
        // a one-time schedule whose completion could not be saved keeps its claim.
        var shouldReleaseClaim = registration == null
        // FAILED and BLOCKED results trigger the budget check, except a block caused by the
        // failure backoff itself.
        if (registration != null && status in FAILURE_STATES && reasonCode != "AUTOMATION_FAILURE_BACKOFF") {
            pauseForFailureBudget(
                registration = registration,
                localStore = localStore,
                occurrenceId = occurrence.id,
            )
        }
        registration?.let { registered ->
            shouldReleaseClaim = checkRegistered(registered, localStore, occurrence.id)
        }

        if (shouldReleaseClaim && claimedOccurrence != null) {
            store.releaseClaim(claimedOccurrence.occurrenceId)
        }
    }

    // Walks the schedule's occurrences newest first in pages of 500, collecting only rows that had
    // a run request and finished. It stops at the schedule's enabledAt, at a success, or once the
    // threshold is reached, and returns the leading failures only.
    private fun loadRecentFailures(
        scheduleStore: AutomationScheduleStore,
        scheduleId: String,
    ): List<StoredAutomationOccurrence> {
        val enabledAt = scheduleStore.findScheduleById(scheduleId)?.enabledAt
        val recent = mutableListOf<StoredAutomationOccurrence>()
        var cursor = Long.MAX_VALUE
        var reachedMonitoringBoundary = false
        // A threshold of 0 or less is treated as 1 here, so at most one row is collected.
        while (!reachedMonitoringBoundary && recent.size < backoff.autoPauseAfterConsecutiveFailures.coerceAtLeast(1)) {
            val page = scheduleStore.listOccurrencesPage(
                scheduleId = scheduleId,
                beforePlannedAt = cursor,
                limit = 500,
            )
            if (page.isEmpty()) break

            for (occurrence in page) {
                // Occurrences planned at or before enabledAt are from before the schedule was last
                // enabled and are never counted.
                if (enabledAt != null && occurrence.plannedAt <= enabledAt) {
                    reachedMonitoringBoundary = true
                    break
                }
                // Occurrences that never got a run request, or have not finished, are passed over
                // without ending the streak.
                if (occurrence.runRequestId == null || occurrence.status !in COMPLETED_STATES) continue
                recent.add(occurrence)
                if (
                    occurrence.status == OccurrenceState.SUCCEEDED ||
                    recent.size >= backoff.autoPauseAfterConsecutiveFailures.coerceAtLeast(1)
                ) {
                    reachedMonitoringBoundary = true
                    break
                }
            }
            // The next page starts below the last plannedAt seen; a page shorter than 500 is the
            // last one.
            cursor = page.last().plannedAt
            if (page.size < 500) break
        }
        // Only the newest uninterrupted run of failures counts.
        val failureStreak = mutableListOf<StoredAutomationOccurrence>()
        // Example: threshold 3 with newest finished rows FAILED, BLOCKED, SUCCEEDED gives a
        // collected list of three and a streak of 2.
        for (occurrence in recent) {
            if (occurrence.status !in FAILURE_STATES) break
            failureStreak.add(occurrence)
        }
        return failureStreak
    }

    // Example: base 30000 ms and attempt 3 give 30000 × 4 = 120000 ms, then the configured maximum
    // is applied. The multiplier stops growing at 1024, and an attempt of 0 or less gives 0.
    private fun computeBackoffMillis(attempt: Int): Long {
        if (attempt <= 0 || backoff.failureBackoffBaseMs <= 0) return 0
        val multiplier = 1L shl (attempt - 1).coerceIn(0, 10)
        return (backoff.failureBackoffBaseMs * multiplier)
            .coerceAtMost(backoff.maxFailureBackoffMs.coerceAtLeast(backoff.failureBackoffBaseMs))
    }

    // Writes a health status to the device registration, unless the registration already carries
    // the auto-pause reason and the schedule is no longer ACTIVE, in which case that reason stays
    // as it is.
    private suspend fun recordAttention(
        scheduleStore: AutomationScheduleStore,
        projectId: String,
        scheduleId: String,
        status: String,
        reasonCode: String?,
    ) {
        val registration = store.findRegistration(projectId, scheduleId)
        val schedule = scheduleStore.findScheduleById(scheduleId)
        if (
            registration?.healthReasonCode == AUTO_PAUSE_THRESHOLD &&
            schedule?.controlState != AutomationControlState.ACTIVE
        ) {
            return
        }
        store.markAttention(
            projectId = projectId,
            scheduleId = scheduleId,
            status = status,
            reasonCode = reasonCode,
        )
    }

    // Pauses a recurring schedule once its failure streak reaches the threshold, by saving it as
    // PAUSED through the scheduler with the current revision as expected revision. The operationId
    // is built from schedule and occurrence ids, so repeating the same occurrence's pause gives
    // the same id.
    private suspend fun pauseForFailureBudget(
        registration: DeviceAutomationRegistration,
        localStore: AutomationScheduleStore,
        occurrenceId: String,
    ) {
        // The streak is counted again here, so callers that already checked it and callers that
        // did not get the same rule.
        if (
            backoff.autoPauseAfterConsecutiveFailures <= 0 ||
            loadRecentFailures(localStore, registration.scheduleId).size < backoff.autoPauseAfterConsecutiveFailures
        ) {
            return
        }

        val scheduler = listener ?: return
        val schedule = localStore.findScheduleById(registration.scheduleId) ?: return
        // Only an ACTIVE schedule is paused; one whose only rule is a OnceScheduleRule is left to
        // checkRegistered, which completes it instead.
        if (
            schedule.controlState != AutomationControlState.ACTIVE ||
            schedule.definition.rules.rules.singleOrNull() is OnceScheduleRule
        ) {
            return
        }
        val saveResult =
            runCatching {
                databaseManager
                    .acquireExisting(
                        registration.projectId,
                        File(registration.projectLocation),
                    ).use { lease ->
                        scheduler.saveAutomation(
                            lease = lease,
                            projectName = registration.projectName,
                            request =
                                UpsertAutomationScheduleCommand(
                                    workflowId = schedule.workflowId,
                                    scheduleId = schedule.id,
                                    scheduleName = schedule.name,
                                    definition = schedule.definition,
                                    targetState = AutomationControlState.PAUSED,
                                    expectedRevision = schedule.revision,
                                    operationId = "auto_pause_${schedule.id}_$occurrenceId",
                                    actorType = ActorType.SYSTEM,
                                    actorClient = SystemActorClient,
                                    unattendedFanOutPolicyJson = schedule.unattendedFanOutPolicyJson,
                                ),
                        )
                    }
            }
        // On success the registration is marked with the auto-pause reason and the client is told,
        // using the registration as re-read after the save; on failure the error is logged and
        // AUTO_PAUSE_SYNC_FAILED is marked.
        if (saveResult.isSuccess) {
            store.markAttention(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                status = "ATTENTION",
                reasonCode = AUTO_PAUSE_THRESHOLD,
            )
            store.findRegistration(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
            )?.let { latest ->
                client.recordAttention(registration = latest, reasonCode = AUTO_PAUSE_THRESHOLD)
            }
        } else {
            logger.error(saveResult.exceptionOrNull()) { autoPauseFailureMessage(registration) }
            store.markAttention(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                status = "ATTENTION",
                reasonCode = AUTO_PAUSE_SYNC_FAILED,
            )
        }
    }

    // Completes a one-time schedule after its occurrence settles by saving it as COMPLETED.
    // Returns true when there is nothing to complete (no scheduler, no schedule, not ACTIVE or
    // PAUSED, or not a single OnceScheduleRule) or the save worked; false only when the save
    // failed. Callers then keep the device row or claim.
    private suspend fun checkRegistered(
        registration: DeviceAutomationRegistration,
        store: AutomationScheduleStore,
        tag: String,
    ): Boolean {
        val scheduler = listener ?: return true

        val storedSchedule = store.findScheduleById(registration.scheduleId)
            ?: return true

        if (storedSchedule.controlState !in listOf(
                AutomationControlState.ACTIVE,
                AutomationControlState.PAUSED,
            )
        ) {
            return true
        }

        val onlyRule = storedSchedule.definition.rules.rules.singleOrNull()
        if (onlyRule !is OnceScheduleRule) {
            return true
        }

        // Up to three attempts; only transient database errors are retried, with a growing delay.
        var completionError: Throwable? = null
        // Example: a busy error on the first two attempts waits 25 ms and then 50 ms; any other
        // error, or a third failure, ends the loop.
        for (attempt in 0 until 3) {
            val result = runCatching {
                databaseManager.acquireExisting(
                    registration.projectId,
                    File(registration.projectLocation),
                ).use { lease ->
                    scheduler.saveAutomation(
                        lease = lease,
                        projectName = run { registration.projectName },
                        request = run {
                            UpsertAutomationScheduleCommand(
                                workflowId = storedSchedule.workflowId,
                                scheduleId = storedSchedule.id,
                                scheduleName = storedSchedule.name,
                                definition = storedSchedule.definition,
                                targetState = AutomationControlState.COMPLETED,
                                expectedRevision = storedSchedule.revision,
                                operationId = "complete_${storedSchedule.id}_$tag",
                                actorType = ActorType.SYSTEM,
                                actorClient = "automation-runtime",
                                unattendedFanOutPolicyJson = storedSchedule.unattendedFanOutPolicyJson,
                            )
                        },
                    )
                }
            }
            if (result.isSuccess) return true
            completionError = result.exceptionOrNull()
            if (completionError != null && completionError.isSqliteBusy() && attempt != 2) {
                delay(25L * (attempt + 1L))
                continue
            }
            break
        }
        val failure = completionError ?: IllegalStateException("One-time Automation completion failed.")
        // Logging and marking are guarded, so a failure while reporting cannot replace the false
        // result.
        runCatching {
            logger.error(failure) { completeFailureMessage(registration) }
            this.store.markAttention(
                registration.projectId,
                registration.scheduleId,
                "ATTENTION",
                "ONCE_COMPLETION_SYNC_FAILED",
            )
            config.recordAttention(registration, "ONCE_COMPLETION_SYNC_FAILED")
        }
        return false
    }

    private fun buildWorkflow(
        store: AutomationScheduleStore,
        workflowId: String,
    ): Workflow? = store.findWorkflow(workflowId)

    // Stops the loop only if start had run, closes the wake channel so a waiting select returns,
    // then blocks the calling thread until every background job has been cancelled and joined. The
    // device store is closed only when the loop had been started.
    override fun close() {
        val wasRunning = running.getAndSet(false)
        if (wasRunning) {
            reconcileJob?.cancel()
        }
        wakeChannel.close()
        runBlocking { supervisorJob.cancelAndJoin() }
        if (wasRunning) {
            runCatching { store.close() }
        }
    }

    private fun reconcileFailureMessage(registration: DeviceAutomationRegistration) =
            "Could not reconcile automation ${registration.scheduleId}"

    private fun repairFailureMessage(schedule: StoredAutomationSchedule) =
            "Could not repair Automation projection ${schedule.id}"

    private fun inspectFailureMessage(project: Project) =
            "Could not inspect Automation projections for project ${project.id}"

    private fun releaseFailureMessage(occurrence: DevicePendingOccurrence, error: Throwable) =
            "Could not release Automation occurrence ${occurrence.occurrenceId} for retry after ${error::class.simpleName}"

    private fun recoverFailureMessage(occurrence: DevicePendingOccurrence) =
            "Could not recover Automation occurrence ${occurrence.occurrenceId}"

    private fun autoPauseFailureMessage(registration: DeviceAutomationRegistration) =
            "Could not auto-pause Automation ${registration.scheduleId}"

    private fun completeFailureMessage(registration: DeviceAutomationRegistration) =
            "Could not complete one-time Automation ${registration.scheduleId}"

    companion object {
        const val SystemActorClient = "automation-runtime"
        const val AUTO_PAUSE_THRESHOLD = "AUTO_PAUSED_FAILURE_BUDGET"
        const val AUTO_PAUSE_SYNC_FAILED = "AUTO_PAUSE_SYNC_FAILED"
        /**
         * Compared against stored run status strings and against coordinator status names, so
         * entries must match those enum names exactly.
         */
        internal val FINAL_STATUS_NAMES =
            setOf("SUCCEEDED", "PARTIAL_SUCCESS", "FAILED", "CANCELLED", "BLOCKED", "TIMED_OUT", "HUNG")
        internal val ACTIVE_STATES = setOf(CoordinatedRunStatus.STARTING, CoordinatedRunStatus.RUNNING, CoordinatedRunStatus.CANCELLING)
        /**
         * BLOCKED counts toward the failure streak and the auto-pause budget just like FAILED.
         */
        private val FAILURE_STATES = setOf(OccurrenceState.FAILED, OccurrenceState.BLOCKED)
        /**
         * The states loadRecentFailures treats as a finished run; any other state is passed over
         * while walking back.
         */
        private val COMPLETED_STATES = FAILURE_STATES + setOf(OccurrenceState.SUCCEEDED, OccurrenceState.PARTIAL_SUCCESS)

        /**
         * NUL separators keep one field from running into the next, and only the first 32
         * characters of the digest are kept, so the id is fixed for a given project, schedule and
         * planned time.
         */
        fun occurrenceKey(registration: DeviceAutomationRegistration, plannedAt: Long): String =
            "occ_" + Digests.digest("${registration.projectId}\u0000${registration.scheduleId}\u0000$plannedAt").take(32)

        /**
         * Callers pass occurrence ids here, so each occurrence maps to one fixed run request id
         * across restarts.
         */
        fun scheduleKey(scheduleId: String): String = "schedule_$scheduleId"
    }
}
