package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.domain.repository.ProjectRepository
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class AutomationRuntime private constructor(
    private val store: AutomationStore,
    private val config: AutomationClient,
    private val instanceId: String,
    private val auditTrail: ProjectRepository?,
    private val registry: ScheduleCatchUpPlanner,
    private val backoff: ReconcileSettings,
    private val clock: () -> Long,
) : AutoCloseable {
    constructor(
        store: AutomationStore,
        config: AutomationClient,
        instanceId: String = UUID.randomUUID().toString(),
        auditTrail: ProjectRepository? = null,
        catchUpPolicy: ScheduleCatchUpPlanner = BoundedCatchUpPlanner(),
        backoff: ReconcileSettings = ReconcileSettings(),
    ) : this(
        store = store,
        config = config,
        instanceId = instanceId,
        auditTrail = auditTrail,
        registry = catchUpPolicy,
        backoff = backoff,
        clock = { store.currentTimeMillis() },
    ) {
        // These checks run only through this constructor; the private primary constructor skips
        // them.
        require(backoff.basePeriodMs > 0) { "Poll interval must be positive." }
        require(backoff.batchSize > 0) { "Batch size must be positive." }
        require(backoff.baseRetryDelayMs > 0) { "Base retry delay must be positive." }
        require(backoff.maxRetryDelayMs >= backoff.baseRetryDelayMs) { "Max retry delay must be >= base retry delay." }
        require(backoff.periodCeilingMs >= backoff.basePeriodMs) { "Poll ceiling must be >= poll interval." }
    }
    private val logger: KLogger = KotlinLogging.logger {}
    private val tickAction: suspend () -> Unit = { reconcile() }
    private val closed = AtomicBoolean(false)
    /**
     * Keyed by "projectId:scheduleId" and held only in memory, so backoff starts over when a new
     * runtime is built.
     */
    private val backoffs = ConcurrentHashMap<String, RegistrationFailureBackoff>()
    private var lastIdleAt: Long? = null

    suspend fun reconcile() {
        val now = clock()
        // True on the first pass, when lastIdleAt is null, or when the gap since the last idle
        // pass exceeds suspendThresholdMs.
        val firstWakeSinceStartOrSuspend = lastIdleAt?.let { now - it > backoff.suspendThresholdMs } != false
        store.logEvent(instanceId, "RECONCILING:$now")
        waitBeforeReconcile(now)
        if (!closed.get()) {
            store.logEvent(instanceId, "INTAKE_STOPPED:$now")
            lastIdleAt = now
            return
        }
        awaitRetry(now)
        val due = store.listDue(now, backoff.batchSize)
        due.forEach { registration ->
            val identity = "${registration.projectId}:${registration.scheduleId}"
            // With no backoff entry, Long.MIN_VALUE lets the registration run now.
            val retryAt = backoffs[identity]?.retryAt ?: Long.MIN_VALUE
            if (retryAt > now) return@forEach
            // A success drops the entry, so the next failure starts again at the shortest delay.
            runCatching { persistOccurrence(registration, now, firstWakeSinceStartOrSuspend) }
                .onSuccess { backoffs.remove(identity) }
                .onFailure { throwable ->
                    // Retry delay doubles from 1s per failure, capped at 5 minutes.
                    val failureCount = ((backoffs[identity]?.failureCount ?: 0) + 1).coerceAtMost(16)
                    // For example, failure 1 waits 1,000 ms and failure 3 waits 4,000 ms; from
                    // failure 9 on, the shift stays at 8, giving 256,000 ms.
                    val delayMs = (1000L shl (failureCount - 1).coerceAtMost(8)).coerceAtMost(300_000L)
                    // Inside this block, this local hides the backoff settings field.
                    val backoff = RegistrationFailureBackoff(failureCount, now + delayMs)
                    backoffs[identity] = backoff
                    logger.error(throwable) { reconcileFailureMessage(registration) }
                    store.markAttention(
                        registration.projectId,
                        registration.scheduleId,
                        "ATTENTION",
                        AutomationFailureClassifier.failureCodeOf(throwable),
                    )
                    config.reportFailure(registration, AutomationFailureClassifier.failureCodeOf(throwable))
                }
        }
        store.logEvent(instanceId, "IDLE:$now")
        lastIdleAt = now
    }

    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long,
    )

}
