package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.encodeToString
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

class AutomationRuntime(
    private val databaseManager: ProjectDatabaseManager,
    private val config: AutomationClient,
    private val auditTrail: ProjectRepository? = ProjectRepository(),
    private val registry: ScheduleCatchUpPlanner = ScheduleCatchUpPlanner(),
    private val backoff: ReconcileSettings = ReconcileSettings(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope,
    private val tickAction: suspend () -> Unit,
) : AutoCloseable {
    private val logger: KLogger = KotlinLogging.logger {}
    private val store = AutomationStore(clock)
    // Repeated wake requests merge into at most one pending signal.
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val closing = AtomicBoolean(false)
    private val supervisorJob: CompletableJob = SupervisorJob()
    // Jobs here are children of supervisorJob, so one failing job does not cancel the others.
    private val backgroundScope =
        CoroutineScope(scope.coroutineContext + supervisorJob)

    private var cooldownUntil = 0L

    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long,
    )

    private suspend fun persistOccurrence(
        registration: DeviceAutomationRegistration,
        nowMillis: Long,
        immediateDueContinuation: Boolean,
    ) {
        /**
         * Without a next planned time there is nothing to plan, so nothing is persisted.
         */
        val plannedAt = registration.nextPlannedAt ?: return
        val devicePaused = store.isDevicePaused()
        // Device and automation pauses are reported with distinct reasons.
        val pauseReason = if (devicePaused) {
            "DEVICE_PAUSED"
        } else {
            "AUTOMATION_PAUSED"
        }
        /**
         * Either kind of pause stops runs. The device pause decides which reason is reported.
         */
        val paused = devicePaused ||
            registration.controlState == AutomationControlState.PAUSED
        val plan = registry.planRuns(
            definition = registration.definition,
            previousDuePlannedAt = Instant.ofEpochMilli(plannedAt),
            now = Instant.ofEpochMilli(nowMillis),
            paused = paused,
            immediateDueContinuation = immediateDueContinuation,
        )
        /**
         * Ids are built before anything is saved so that absorbedIntoOccurrenceId can point at an
         * occurrence saved later in the same loop. Two actions with the same plannedAt share one
         * key, and the last one wins.
         */
        val occurrenceIdsByPlannedAt = plan.actions.associate { action ->
            action.occurrence.plannedAt to occurrenceKey(
                registration = registration,
                plannedAtMillis = action.occurrence.plannedAt.toEpochMilli(),
            )
        }
        val persisted = plan.actions.map { action ->
            val plannedAtMillis = action.occurrence.plannedAt.toEpochMilli()
            // This never fails, because the map was built from these same actions.
            val occurrenceId = requireNotNull(occurrenceIdsByPlannedAt[action.occurrence.plannedAt])
            val result = store.save(
                occurrenceId = occurrenceId,
                registration = registration,
                plannedAtMillis = plannedAtMillis,
                deferredUntil = null,
                dueAtMillis = plannedAtMillis,
                ruleIds = AutomationJsonSerializers.json.encodeToString(action.occurrence.ruleIds),
                state = if (action.state == OccurrenceState.DUE) OccurrenceState.DUE.name else action.state.name,
                reason = AutomationFailureClassifier.catchUpReason(
                    action.state,
                    pauseReason,
                ),
                absorbedIntoOccurrenceId = action.absorbedIntoPlannedAt?.let(occurrenceIdsByPlannedAt::get),
            )
            // A status name that fromName rejects gives null, and the planned action is kept
            // unchanged.
            val recordedState = runCatching {
                OccurrenceState.fromName(result.occurrence.status)
            }.getOrNull()
            // An existing row keeps the state it already has.
            val returnedState = recordedState?.takeIf { !result.inserted && it != action.state }
            // When the row already existed with a different state, the stored state replaces the
            // planned one. A stored COALESCED state also counts as catch-up.
            result to if (returnedState != null) {
                action.copy(
                    state = returnedState,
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
            latestHealthState = if (persisted.any { (_, action) -> action.state == OccurrenceState.MISSED }) {
                "ATTENTION"
            } else {
                registration.healthState
            },
            latestHealthReason = if (persisted.any { (_, action) -> action.state == OccurrenceState.MISSED }) {
                "MISSED"
            } else {
                registration.healthReasonCode
            },
        )
        /**
         * Only rows inserted by this attempt are deleted. Rows that existed before are left as
         * they were.
         */
        if (!transitionApplied) {
            persisted.filter { (result, _) -> result.inserted }.forEach { (result, _) ->
                store.delete(result.occurrence.occurrenceId)
            }
            return
        }
        /**
         * A failure to acquire the lease is caught here and handled the same way as a missing
         * project, so it never propagates.
         */
        val leaseResult = runCatching {
            databaseManager.acquireExisting(
                projectId = registration.projectId,
                projectLocation = File(registration.projectLocation),
            )
        }
        val lease = leaseResult.getOrNull()
        if (lease == null) {
            // Only DUE occurrences move to WAITING_FOR_DEVICE. MISSED and other catch-up states
            // keep what was saved.
            persisted.filter { (_, action) -> action.state == OccurrenceState.DUE }.forEach { (result, _) ->
                store.update(
                    result.occurrence,
                    "WAITING_FOR_DEVICE",
                    "PROJECT_UNAVAILABLE",
                    retryAt = null,
                    message = null,
                )
            }
            store.markRegistration(
                registration.projectId,
                registration.scheduleId,
                "ATTENTION",
                "PROJECT_UNAVAILABLE",
            )
            config.recordAttention(registration, "PROJECT_UNAVAILABLE")
            return
        }
        /**
         * The lease is closed after every attempt has finished, even when one throws.
         */
        lease.use {
            val scheduleStore = AutomationScheduleStore(lease, clock = clock)
            // Occurrences are recorded in the project store before any attempt runs.
            recordPersistedOccurrences(registration, persisted, scheduleStore, pauseReason)
            persisted.forEach { (result, action) ->
                attemptOccurrence(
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
        if (plan.reconcileNeeded) {
            requestReconcile()
        }
    }

    companion object
}
