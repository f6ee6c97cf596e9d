package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking

private data class RegistrationFailureBackoff(
    val failureCount: Int,
    val retryAt: Long,
)

class AutomationRuntime : AutoCloseable {
    private val databaseManager: ProjectDatabaseManager
    private val client: AutomationClient
    private val listener: AutomationScheduler?
    private val backoff: ReconcileSettings
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val logger: KLogger = KotlinLogging.logger {}
    private val store: AutomationStore
    private val running = AtomicBoolean(false)
    private val closing = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private var runningJob: Job? = null

    /**
     * Uses default reconcile settings and, unless a client is passed, the disabled client.
     */
    constructor(
        projectRepository: ProjectRepository,
        projectDatabaseManager: ProjectDatabaseManager,
        automationClient: AutomationClient = DisabledAutomationClient,
    ) : this(
        projectRepository = projectRepository,
        projectDatabaseManager = projectDatabaseManager,
        config =
            AutomationRuntimeConfig(
                automationClient = automationClient,
                reconcileSettings = ReconcileSettings(),
            ),
    )

    internal constructor(
        projectRepository: ProjectRepository,
        projectDatabaseManager: ProjectDatabaseManager,
        config: AutomationRuntimeConfig,
    ) {
        this.store = AutomationStore(projectRepository = projectRepository, databaseManager = projectDatabaseManager)
        this.databaseManager = projectDatabaseManager
        this.client = config.automationClient
        this.listener = config.automationScheduler
        this.backoff = config.reconcileSettings
    }

    override fun close() {
        // Only the first close proceeds; later calls return at once.
        if (!closing.compareAndSet(false, true)) return

        // The scope is cancelled only if the runtime was marked running, and the running job is
        // awaited before the scope is torn down.
        val shouldCloseScope = running.getAndSet(false)
        if (shouldCloseScope) {
            try {
                runBlocking(Dispatchers.IO) {
                    runningJob?.cancelAndJoin()
                    runningJob = null
                }
            } catch (e: IllegalStateException) {
                runningJob = null
            }
            scope.cancel()
        }
        // closed is set even when the client fails to close.
        try {
            client.close()
        } finally {
            closed.set(true)
        }
    }

    private suspend fun handleRegistrationFailure(
        localStore: AutomationScheduleStore,
        occurrence: StoredAutomationOccurrence,
        pendingOccurrence: DevicePendingOccurrence,
        status: OccurrenceState,
        reasonCode: String,
    ) {
        localStore.transitionOccurrence(
            occurrenceId = occurrence.id,
            expectedVersion = occurrence.status,
            command =
                AutomationOccurrenceTransition(
                    targetState = status,
                    reasonCode = reasonCode,
                ),
        )
        val claimedOccurrence = store.findPendingOccurrence(pendingOccurrence.occurrenceId)?.let { current ->
            store.updateOccurrence(pendingOccurrence = current, status = status.name, reasonCode = reasonCode)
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
            client.reportRegistrationHealth(registration = registered, reasonCode = reasonCode)
        }

        // With no registration, the claim is always released; otherwise checkRegistered decides.
        var shouldReleaseClaim = registration == null
        // Backoff failures do not spend the failure budget, so retry delays alone never auto-pause
        // a schedule.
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

        // Only a claim this call actually updated is released.
        if (shouldReleaseClaim && claimedOccurrence != null) {
            store.releaseClaim(claimedOccurrence.occurrenceId)
        }
    }

    private fun loadRecentFailures(
        scheduleStore: AutomationScheduleStore,
        scheduleId: String,
    ): List<StoredAutomationOccurrence> {
        val enabledAt = scheduleStore.findScheduleById(scheduleId)?.enabledAt
        val recent = mutableListOf<StoredAutomationOccurrence>()
        var cursor = Long.MAX_VALUE
        var reachedMonitoringBoundary = false
        // Walks occurrences from newest to oldest in pages of 500, stopping at the first success,
        // at the schedule's enable time, or once maxLifetimeFailures (at least 1) qualifying runs
        // are collected.
        while (!reachedMonitoringBoundary && recent.size < backoff.maxLifetimeFailures.coerceAtLeast(1)) {
            val page = scheduleStore.listOccurrencesPage(
                scheduleId = scheduleId,
                beforePlannedAt = cursor,
                limit = 500,
            )
            if (page.isEmpty()) break

            for (occurrence in page) {
                // Runs planned at or before the schedule was enabled are outside the monitored
                // window, so they never count toward the budget.
                if (enabledAt != null && occurrence.plannedAt <= enabledAt) {
                    reachedMonitoringBoundary = true
                    break
                }
                // Only occurrences that got a run request and reached a completed state qualify;
                // pending or never-dispatched ones are skipped without ending the scan.
                if (occurrence.runRequestId == null || occurrence.status !in COMPLETED_STATES) continue
                recent.add(occurrence)
                if (
                    occurrence.status == OccurrenceState.SUCCEEDED ||
                    recent.size >= backoff.maxLifetimeFailures.coerceAtLeast(1)
                ) {
                    reachedMonitoringBoundary = true
                    break
                }
            }
            // The next page starts before the oldest plannedAt seen; a page shorter than 500 means
            // nothing older remains.
            cursor = page.last().plannedAt
            if (page.size < 500) break
        }
        // Only the newest uninterrupted run of failures counts.
        val failureStreak = mutableListOf<StoredAutomationOccurrence>()
        // A success ends the streak, so failures older than the newest success are dropped.
        for (occurrence in recent) {
            if (occurrence.status !in FAILURE_STATES) break
            failureStreak.add(occurrence)
        }
        return failureStreak
    }

    /**
     * Doubles per attempt with the shift capped at 10 (1024x), then caps at max(maxBackoffMillis,
     * base). With base 1000 and max 30000: attempt 1 gives 1000, attempt 3 gives 4000, attempt 6
     * gives 30000 instead of 32000. A non-positive attempt or base gives 0.
     */
    private fun computeBackoffMillis(attempt: Int): Long {
        if (attempt <= 0 || backoff.retryBaseDelayMillis <= 0) return 0
        val multiplier = 1L shl (attempt - 1).coerceIn(0, 10)
        return (backoff.retryBaseDelayMillis * multiplier)
            .coerceAtMost(backoff.maxBackoffMillis.coerceAtLeast(backoff.retryBaseDelayMillis))
    }

    private suspend fun recordAttention(
        scheduleStore: AutomationScheduleStore,
        projectId: String,
        scheduleId: String,
        status: String,
        reasonCode: String,
    ) {
        val registration = store.findRegistration(projectId, scheduleId)
        val schedule = scheduleStore.findScheduleById(scheduleId)
        // Once a schedule has been auto-paused for its failure budget and is not active, later
        // failures leave that reason in place.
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

    private suspend fun pauseForFailureBudget(
        registration: DeviceAutomationRegistration,
        localStore: AutomationScheduleStore,
        occurrenceId: String,
    ) {
        // A non-positive maxLifetimeFailures disables auto-pause; otherwise the newest failure
        // streak must reach the limit.
        if (
            backoff.maxLifetimeFailures <= 0 ||
            loadRecentFailures(localStore, registration.scheduleId).size < backoff.maxLifetimeFailures
        ) {
            return
        }

        val scheduler = listener ?: return
        val schedule = localStore.findScheduleById(registration.scheduleId) ?: return
        // Already paused or stopped schedules and single one-shot schedules are not auto-paused.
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
                        projectId = registration.projectId,
                        projectLocation = File(registration.projectLocation),
                    ).use { lease ->
                        scheduler.saveAutomation(
                            lease = lease,
                            projectName = registration.projectName,
                            command =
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
        if (saveResult.isSuccess) {
            store.markAttention(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                status = "ATTENTION",
                reasonCode = AUTO_PAUSE_THRESHOLD,
            )
            // The registration is read again so the reported health reflects the attention just
            // recorded.
            store.findRegistration(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
            )?.let { latest ->
                client.reportRegistrationHealth(registration = latest, reasonCode = AUTO_PAUSE_THRESHOLD)
            }
        } else {
            // A failed pause leaves the schedule running and flags the sync failure instead of the
            // threshold reason.
            logger.error(saveResult.exceptionOrNull()) { autoPauseFailureMessage(registration) }
            store.markAttention(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                status = "ATTENTION",
                reasonCode = AUTO_PAUSE_SYNC_FAILED,
            )
        }
    }

    private companion object {
        const val SystemActorClient = "automation-runtime"
        const val AUTO_PAUSE_THRESHOLD = "AUTO_PAUSED_FAILURE_BUDGET"
        const val AUTO_PAUSE_SYNC_FAILED = "AUTO_PAUSE_SYNC_FAILED"

        /**
         * Skipped overlaps count as failures for the budget as well as automation failures.
         */
        private val FAILURE_STATES =
            setOf(
                OccurrenceState.SKIPPED_OVERLAP,
                OccurrenceState.FAILED_AUTOMATION,
            )

        val COMPLETED_STATES =
            setOf(
                OccurrenceState.SUCCEEDED,
                OccurrenceState.SKIPPED_OVERLAP,
                OccurrenceState.FAILED_AUTOMATION,
            )

        fun autoPauseFailureMessage(registration: DeviceAutomationRegistration): String =
            "Automatic pause failed for schedule ${registration.scheduleId} " +
                "in local bound scope ${registration.boundScopeId}"
    }
}
