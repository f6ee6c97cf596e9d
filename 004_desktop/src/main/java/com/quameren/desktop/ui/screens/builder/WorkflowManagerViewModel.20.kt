package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowLoadResult.UnreadableWorkflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.RunPreparer
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowStep
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowUseCase
import com.quameren.desktop.domain.usecases.builder.controlflow.toControl
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import com.quameren.desktop.domain.usecases.builder.revisionKey
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

@OptIn(FlowPreview::class)
class WorkflowManagerViewModel(
  private val workflowUseCase: WorkflowRunner,
  private val fileRepository: WorkerTypeRegistry,
  private val pluginManager: WorkerPluginManager,
  private val eventLogger: LogStore,
  private val analytics: AnalyticsTracker,
  private val appSettings: ProjectDbStore? = null,
  private val databaseManager: ProjectDatabaseManager,
  private val runCoordinator: WorkflowRunCoordinator,
  private val automation: AutomationScheduler? = null,
  private val taskTracker: ProjectRepository? = null,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {
  private val logger: KLogger = KotlinLogging.logger {}
  private val user = WorkflowRunStore(
    workflowUseCase.workflowStore,
    workflowUseCase.runJournal,
    workflowUseCase.retryPlanner,
    workflowUseCase.approvals,
    workflowUseCase.outputLocations,
    { updateState { copy() } },
  )
  private val runPreparer = RunPreparer(workflowUseCase.mutations)
  private val log = ControlFlowUseCase(runPreparer.mutations)
  private val itemizedRunPlanner = ItemizedRunPlanner(runPreparer)
  private val itemizedRetryPlanner = ItemizedRetryPlanner(workflowUseCase.retryPlanner, runPreparer)
  /**
   * The active run id is read through the lambda on each call, so promotion uses whichever run is
   * active at that moment.
   */
  private val artifactPromotionService = ArtifactPromotionService(
    workflowUseCase.outputLocations,
    { user.activeRunId }
  )
  /**
   * The project is read from coreState when the lambda runs, not when ControlEdge is built.
   */
  private val controlEdge = ControlEdge(
    workflowUseCase.outputLocations,
    artifactPromotionService,
    { coreState.value.project }
  )
  /**
   * The panel exists only when a ProjectDbStore was supplied; it is null otherwise.
   */
  private val ui: ProjectDbPanel? = appSettings?.let { ProjectDbPanel(it, databaseManager) }
  /**
   * Positions are handed over as a toMap() copy, so the reader gets a snapshot rather than the
   * live concurrent map.
   */
  private val logs = LogRepository(
    { canvasPositions.toMap() },
    eventLogger
  )
  private val coreState = MutableStateFlow(CoreState())
  private var workflowRepository: WorkflowRepository? = null
  private var workerTemplateRepository: WorkerTemplateRepository? = null
  private var workflowTemplateRepository: WorkflowTemplateRepository? = null

  private data class ResolvedDroppedSource(
    val relativePath: String,
    val isDirectory: Boolean,
    val copiedIntoProject: Boolean,
  )

  private data class CoreState(
    val project: Project? = null,
    val workflowTabs: Map<String, WorkflowTabState> = emptyMap(),
    val selectedWorkflowId: String? = null,
    val workflowsLoading: Boolean = false,
    val unsupportedWorkflows: List<UnreadableWorkflow> = emptyList(),
    val templates: List<WorkerTemplate> = emptyList(),
    val workflowTemplates: List<WorkflowTemplate> = emptyList(),
  )

  // Re-bases an open detail draft on the tab's current workflow revision and clears its conflict.
  private fun normalizeNode(tab: WorkflowTabState): WorkflowTabState {
    /**
     * A tab without a draft is returned as is, keeping any saveError it already has.
     */
    val draft = tab.detailDraft ?: return tab
    return tab.copy(
      saveError = null,
      detailDraft = draft.copy(
        revisionKey = tab.workflow.revisionKey(),
        conflictMessage = null,
        hasConflict = false,
      ),
    )
  }

  // Workers that can no longer be deleted are skipped.
  private fun deleteWorkers(controlId: String, workerIds: Set<String>, workflow: Workflow): Workflow {
    // The control is removed before any of its workers are deleted.
    var result = log
      .removeControl(workflow, controlId)
      .workflow
    for (workerId in workerIds) {
      // An exception from deleteWorker keeps the workflow from the previous step, so one failing
      // id never undoes deletions already applied in this loop.
      result = runCatching { result.deleteWorker(workerId) }.getOrDefault(result)
    }
    return result
  }

  private fun moveControl(controlId: String, x: Float, y: Float, workflow: Workflow): Workflow {
    return workflow.updateControlCanvasPosition(
      controlId = controlId,
      canvasPosition = CanvasPosition(x, y),
    )
  }

  private fun removeRouteControl(controlId: String, workflow: Workflow): Workflow {
    // Returns the same workflow when the id is absent or names a control that is not a Route, so
    // removeRoute only ever sees Route ids.
    if (workflow.controls.none { it.id == controlId && it is WorkflowControl.Route }) {
      return workflow
    }
    // Only the updated workflow is kept from the control-flow result.
    return log
      .removeRoute(workflow, controlId)
      .workflow
  }

  private fun connectJoinOutput(joinId: String, workerId: String, workflow: Workflow): Workflow {
    return log.connectControlOutput(
      workflow,
      ControlOutputRef.JoinOutput(joinId),
      WorkflowNodeRef.Worker(workerId),
    ).workflow
  }

  private fun applyControlFlow(step: ControlFlowStep, workflow: Workflow): Workflow {
    return log.addControl(workflow, step.toControl()).workflow
  }

  private fun removeExclusiveGroup(groupId: String, workflow: Workflow): Workflow {
    // Unknown group ids leave the workflow untouched instead of reaching
    // removeExclusiveInputGroup.
    if (workflow.exclusiveInputGroups.none { it.id == groupId }) {
      return workflow
    }
    return log
      .removeExclusiveInputGroup(workflow, groupId)
      .workflow
  }

  // Closes the detail draft; the focused node is dropped too when the draft was in conflict.
  private fun WorkflowTabState.dropInvalidResult(): WorkflowTabState {
    // A missing draft counts as no conflict, so the focused node is kept unless the draft has
    // hasConflict set to true.
    val node = focusedNode?.takeIf { detailDraft?.hasConflict != true }
    return copy(focusedNode = node, detailDraft = null)
  }
  private val stateMutex = Mutex()
  /**
   * Decoding tolerates fields that the target classes do not declare.
   */
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Same lenient decoding as json, but output is indented for display or files meant to be read by
   * people.
   */
  private val prettyJson = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
  }
  private var currentProjectPath: String? = null
  private var databaseLease: ProjectDatabaseLease? = null
  private var projectGeneration = 0L
  private var workflowsJob: Job? = null
  private val runSessions = ConcurrentHashMap<String, WorkflowRunSession>()
  private val canvasViewports = ConcurrentHashMap<String, CanvasViewport>()
  private val canvasPositions = ConcurrentHashMap<String, CanvasPosition>()
  private val workflowJobs = ConcurrentHashMap<String, Job>()
}
