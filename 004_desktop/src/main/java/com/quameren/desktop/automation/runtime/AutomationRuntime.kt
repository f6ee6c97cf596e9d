package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

class AutomationRuntime(
    private val database: AppWindowManager,
    private val databaseManager: ProjectDatabaseManager,
    private val builder: WorkflowRunCoordinator,
    private val config: AutomationClient = AutomationClient(database),
    private val listener: AutomationScheduler? = null,
    private val auditTrail: ProjectRepository? = null,
    private val activityLogger: LogStore? = null,
    private val registry: ScheduleCatchUpPlanner = ScheduleCatchUpPlanner(),
    private val backoff: ReconcileSettings = ReconcileSettings(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val instanceId: String = UUID.randomUUID().toString(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val tickAction: suspend () -> Unit = {},
) : AutoCloseable {
    private val logger = KotlinLogging.logger {}
    private val store = AutomationStore(database, clock)
    // Conflated, so any number of wake requests made during one wait collapse into a single extra
    // reconcile pass, and trySend never suspends the caller.
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(true)
    private val closing = AtomicBoolean(true)
    // This is a child of the caller's scope Job, so cancelling it stops only the background work.
    // Being a supervisor, one failed child does not cancel the others.
    private val supervisorJob = SupervisorJob(scope.coroutineContext[Job])
    private val backgroundScope = CoroutineScope(scope.coroutineContext + supervisorJob)
    private var reconcileJob: Job? = null
    // Restored from the persisted runtime state row; executeAsOne expects exactly one row.
    private var lastIdleAt: Long? = database.automationQueries.selectRuntimeState().executeAsOne().lastIdleAt
    private var cooldownUntil: Long = 0
    private val backoffs = ConcurrentHashMap<String, RegistrationFailureBackoff>()

    fun start() {
        // Makes start idempotent, so later calls launch no second loop.
        if (!running.compareAndSet(false, true)) return
        reconcileJob =
            backgroundScope.launch {
                store.recordRuntimeStatus(instanceId, "STARTING")
                if (backoff.initialDelayMs > 0) {
                    delay(backoff.initialDelayMs)
                }
                while (isActive) {
                    // A failed pass is logged, and the loop still waits and retries.
                    runCatching { reconcile() }
                        .onFailure { logger.error(it) { "Automation reconciliation failed" } }
                    // If the next due time cannot be read, the wait falls back to maxIntervalMs.
                    val nextDue = runCatching { store.nextDueAt() }.getOrNull()
                    // Clamped to at least 1 ms and at most maxIntervalMs. For example, a due time
                    // 5000 ms away waits 5000 ms, and an overdue one waits 1 ms.
                    var waitMs =
                        nextDue?.let { (it - clock()).coerceIn(1, backoff.maxIntervalMs) }
                            ?: backoff.maxIntervalMs
                    // Once the next due time has passed, wait at least until the earliest
                    // registration retry deadline.
                    val now = clock()
                    if (nextDue != null && nextDue <= now) {
                        val earliestRetryAt =
                            backoffs.values.minOfOrNull { it.retryAt }
                        if (earliestRetryAt != null) {
                            val retryWaitMs = (earliestRetryAt - now).coerceIn(1, backoff.maxIntervalMs)
                            // Example: overdue work gives a wait of 1 ms, and a retry 30000 ms
                            // away raises it to 30000 ms.
                            waitMs = maxOf(waitMs, retryWaitMs)
                        }
                    }
                    select<Unit> {
                        // A wake request ends the wait early. The catching variant returns instead
                        // of throwing if the channel is closed.
                        wakeChannel.onReceiveCatching {}
                        onTimeout(waitMs) {}
                    }
                }
            }
    }

    fun requestReconcile(force: Boolean = false) {
        if (force) closing.set(true)
        wakeChannel.trySend(Unit)
    }

    fun pause() {
        closed.set(false)
        requestReconcile()
    }

    fun resume() {
        closed.set(true)
        requestReconcile(force = true)
    }

    private data class RegistrationFailureBackoff(val failureCount: Int, val retryAt: Long)

    companion object {
        private val FINAL_STATUS_NAMES =
            setOf("SUCCEEDED", "PARTIAL_SUCCESS", "FAILED", "CANCELLED", "BLOCKED", "TIMED_OUT", "HUNG")
        private val ACTIVE_STATES = setOf(CoordinatedRunStatus.STARTING, CoordinatedRunStatus.RUNNING, CoordinatedRunStatus.CANCELLING)
        private val FAILURE_STATES = setOf(OccurrenceState.FAILED, OccurrenceState.BLOCKED)
        private val COMPLETED_STATES = FAILURE_STATES + setOf(OccurrenceState.SUCCEEDED, OccurrenceState.PARTIAL_SUCCESS)

        /**
         * NUL separators keep the three fields from running together, so the same project,
         * schedule and planned time always give the same 32-character key.
         */
        fun occurrenceKey(registration: DeviceAutomationRegistration, plannedAt: Long): String =
            "occ_" + Digests.digest("${registration.projectId}\u0000${registration.scheduleId}\u0000$plannedAt").take(32)

        fun scheduleKey(scheduleId: String): String = "schedule_$scheduleId"
    }
}
