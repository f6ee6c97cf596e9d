package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AutomationConfig
import com.quameren.desktop.automation.AutomationRegistrar
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.SyncState
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.RunWorkflowExecState
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first

class AutomationRuntime(
  private val databaseManager: ProjectDatabaseManager,
  private val config: AutomationConfig,
  private val listener: AutomationRegistrar?,
  private val auditTrail: ProjectRepository?,
  private val scheduleReconciler: ScheduleCatchUpPlanner = ScheduleCatchUpPlanner(),
  private val reconcileSettings: ReconcileSettings = ReconcileSettings(),
  private val clock: () -> Long = System::currentTimeMillis,
  private val scope: CoroutineScope,
  private val tick: suspend () -> Unit,
) : AutoCloseable {
  private val logger: KLogger = KotlinLogging.logger {}
  private val store = AutomationStore.Companion.instance(databaseManager)
  /**
   * Conflated, so repeated wake signals collapse into one.
   */
  private val wake = Channel<Unit>(Channel.CONFLATED)
  private val started = AtomicBoolean(false)
  private val closed = AtomicBoolean(false)
  private val closePending = AtomicBoolean(false)
  /**
   * Child of the caller's job: cancelling that scope cancels this one, while one failing child
   * leaves its siblings running.
   */
  private val supervisor: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
  private val automationScope = CoroutineScope(scope.coroutineContext + supervisor)
  private var idleSince: Long? = null
  private var nextMaintenanceTickAt = 0L
  private val backoff = ConcurrentHashMap<String, RegistrationFailureBackoff>()

  // Walks all projects and re-registers each schedule whose stored registration no longer
  // matches it; runs at most once per sync interval unless a sync was explicitly requested.
  private suspend fun delayFor(now: Long) {
    val projectRepository = auditTrail ?: return
    val registrar = listener ?: return
    // The request flag is consumed here, after the null checks, so a pending request survives
    // calls made while either dependency is absent and forces exactly one pass.
    val closePendingValue = closePending.getAndSet(false)

    // The field holds the start time of the last pass: with an interval of 60000 and a last pass
    // at 1000000, the next unrequested pass runs once now reaches 1060000. Its initial 0 lets the
    // first call run.
    if (!closePendingValue && now - nextMaintenanceTickAt < reconcileSettings.registrySyncIntervalMillis) {
      return
    }

    // Stamped before the pass, so a pass that fails still waits a full interval.
    nextMaintenanceTickAt = now
    val projects = projectRepository.observeProjects().first()
    for (project in projects) {
      // Failures are caught per project so one unreadable project does not stop the others.
      runCatching {
        databaseManager.acquireExisting(project.id, File(project.folderPath)).use { lease ->
          val scheduleStore = AutomationScheduleStore(lease, clock = clock)
          for (schedule in scheduleStore.listSchedules()) {
            runCatching {
              // A failed lookup counts as no registration, so the schedule is registered again
              // with no existing entry.
              val registration = runCatching { store.findRegistration(project.id, schedule.id) }.getOrNull()
              val workflowName = scheduleStore.findWorkflow(schedule.workflowId)?.name ?: schedule.workflowName
              // Deleted schedules only need work while a registration or an unsynced state remains.
              val needsSync = if (schedule.deletedAt != null) {
                !(registration == null && schedule.lastSyncError == null && schedule.syncState == SyncState.SYNCED)
              } else {
                // Names are compared on their first 120 characters. Any field mismatch, a recorded
                // error or a non-SYNCED state causes re-registration.
                !(registration != null &&
                  registration.projectName == project.name.take(120) &&
                  registration.projectRoot == lease.projectRoot.canonicalPath &&
                  registration.workflowName == workflowName.take(120) &&
                  registration.scheduleName == schedule.name.take(120) &&
                  registration.workflowId == schedule.workflowId &&
                  registration.triggerType == schedule.triggerType &&
                  registration.triggerSpec == schedule.triggerSpec &&
                  registration.enabled == schedule.enabled &&
                  registration.timeZoneId == schedule.timeZoneId &&
                  schedule.lastSyncError == null &&
                  schedule.syncState == SyncState.SYNCED)
              }
              if (needsSync) {
                registrar.register(lease, project.name, schedule, existing = registration)
              }
            }.onFailure { error ->
              logger.error(error) { "Failed to sync automation registry for schedule ${schedule.id}" }
              // Marking the schedule is best effort; its own failure is swallowed so the loop
              // continues.
              runCatching {
                store.updateStatus(project.id, schedule.id, "ATTENTION", "REGISTRY_SYNC_FAILED")
              }
            }
          }
        }
      }.onFailure { error ->
        logger.warn(error) { "Failed to sync automation registry for project ${project.id}" }
      }
    }
  }

  companion object {
    private val ACTIVE_STATES = setOf(
      RunWorkflowExecState.RESERVED,
      RunWorkflowExecState.QUEUED,
      RunWorkflowExecState.STARTING,
      RunWorkflowExecState.FINALIZING,
      RunWorkflowExecState.CANCEL_REQUESTED,
    )
    private val FINAL_STATUS_NAMES = setOf(
      "SUCCEEDED",
      "COMPLETED",
      "COMPLETED_WITH_FAILURES",
      "FAILED",
      "CANCELLED",
      "SKIPPED_OVERLAP",
      "PREPARING_FAILED",
      "MISSING_DEPENDENCY",
    )
    private val COMPLETED_STATES = setOf(
      OccurrenceState.DISPATCHED,
      OccurrenceState.IMPOSSIBLE,
      OccurrenceState.SKIPPED_OVERLAP,
      OccurrenceState.CANCELLED,
      OccurrenceState.FAILED,
    )
  }

  private data class RegistrationFailureBackoff(
    val failureCount: Int,
    val retryAt: Long,
  )
}
