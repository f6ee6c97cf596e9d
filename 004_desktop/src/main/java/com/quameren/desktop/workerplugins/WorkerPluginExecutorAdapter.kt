/*
 * Runs a worker plugin class as one step of a workflow and turns its outcome into workflow events
 * and audit receipts. In executeReactive, the worker first waits for the predecessors found by
 * predecessorWorkerIds, unless the context turns that off. It then builds a fresh plugin instance
 * and binds its parameters. Next it builds an SDK ExecutionContext through createSdkContext, which
 * resolves inputs and a run-scoped datastore. Finally it maps the plugin's ExecutionResult or
 * thrown error to one terminal event. finalizeDatastoreReceipt writes the receipt for whole-worker
 * runs; for fan-out item runs it waits for finalizeWorkerRun to force it. invokeUIOperation is a
 * separate path that reflectively calls a schema-declared method on its own new plugin instance.
 */
package com.quameren.desktop.workerplugins

import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.datastore.record
import com.quameren.desktop.domain.logging.Logger
import com.quameren.desktop.domain.logging.NoOpLogger
import com.quameren.desktop.domain.logging.currentLoggerOrNull
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.usecases.builder.InputResolver
import com.quameren.desktop.domain.usecases.builder.PredecessorWorkerException
import com.quameren.desktop.domain.usecases.builder.RunArtifactResolver
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.ItemAttempt
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.desktop.workerplugins.adapters.ItemScopedEventBusAdapter
import com.quameren.desktop.workerplugins.adapters.PluginActivityReporterImpl
import com.quameren.desktop.workerplugins.adapters.PluginProgressReporterImpl
import com.quameren.desktop.workerplugins.adapters.PluginStateManagerImpl
import com.quameren.desktop.workerplugins.adapters.ProjectDatastoreAdapter
import com.quameren.desktop.workerplugins.adapters.SimpleWorkflowEventBusAdapter
import com.quameren.desktop.workerplugins.adapters.WorkerPluginLoggerAdapter
import com.quameren.desktop.workerplugins.adapters.WorkerPluginSettingsAdapter
import com.quameren.desktop.workerplugins.runtime.IpekManagedProcessRunner
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.ItemExecutionContext
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.datastore.ProjectDatastore
import com.quameren.workerplugin.sdk.datastore.UnavailableProjectDatastore
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import com.russhwolf.settings.Settings
import java.io.File
import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Adapter that wraps a WorkerExecutor SDK plugin implementation
 * and implements the IPEK WorkerExecutor2 interface.
 */
class WorkerPluginExecutorAdapter(
    private val runtimeWorkerTypeId: String,
    private val workerPluginId: String,
    val workerPluginClass: Class<out com.quameren.workerplugin.sdk.WorkerExecutor>,
    val schema: WorkerPluginSchema,
    private val settings: Settings,
    private val runArtifactResolver: RunArtifactResolver = RunArtifactResolver(),
    private val pinnedArtifactsProvider: (List<PinnedArtifactRef>) -> List<PinnedArtifact> = { emptyList() },
    private val workerInputResolver: InputResolver = InputResolver(
        artifactResolver = runArtifactResolver,
        pinnedArtifactLookup = pinnedArtifactsProvider
    ),
    /**
     * The project datastore service; when null the worker receives
     * `UnavailableProjectDatastore` and no receipts are recorded.
     */
    private val projectDatastoreService: com.quameren.desktop.datastore.ProjectDbStore? = null,
    /** Worker version recorded on receipts. */
    private val workerVersion: Int? = null
) : WorkerExecutor2 {

    // The returned flow is cold, so nothing here runs until it is collected. A collection normally
    // emits WorkerStatusChanged(RUNNING) and then exactly one terminal event. When a predecessor
    // fails, it emits only WorkerCancelled. Coroutine cancellation is rethrown rather than turned
    // into an event.
    override suspend fun executeReactive(
        worker: WorkerInstance,
        workflow: Workflow,
        outputFolder: File,
        state: WorkerExecutionState,
        context: FolderExecutionContext
    ): Flow<WorkflowEvent> = flow {
        // Falling back to NoOpLogger lets every later logging call skip null checks, including
        // those made by the adapters built in createSdkContext.
        val log = currentLoggerOrNull() ?: NoOpLogger()

        // Wait for predecessor workers to complete, unless this is an isolated
        // worker run or the scheduler owns the dependencies.
        if (!context.isolatedWorkerRun && !context.schedulerOwnsDependencies) {
            // Predecessors come from both workflow connections and input bindings that reference
            // other workers' outputs, so a worker fed only through a binding still waits.
            val predecessorWorkerIds = predecessorWorkerIds(workflow, worker.id)
            if (predecessorWorkerIds.isNotEmpty()) {
                try {
                    for (predecessorId in predecessorWorkerIds) {
                        log.info("Waiting for predecessor worker $predecessorId to complete...")
                        // Predecessors are awaited one after another in list order. The first
                        // PredecessorWorkerException stops waiting on the rest and jumps to the
                        // catch.
                        context.eventBus.awaitWorker(predecessorId)
                    }
                    log.info("Predecessor completed, starting execution")
                } catch (e: PredecessorWorkerException) {
                    log.warn("Predecessor worker ${e.workerId} did not complete successfully: ${e.reason}")
                    log.warn("Skipping worker ${worker.effectiveDisplayName} due to predecessor failure")
                    // On this path no plugin instance is created, no RUNNING event is sent and no
                    // receipt is written. Downstream sees only the cancellation.
                    emit(WorkflowEvent.WorkerCancelled(worker.id))
                    // Returning from the flow builder ends the flow after the cancellation event.
                    return@flow
                }
            }
        }

        // Create fresh plugin instance
        val plugin = workerPluginClass.getDeclaredConstructor().newInstance()

        // Bind the worker parameters to the plugin's properties. Non-fatal issues
        // are logged as warnings; fatal issues fail the run.
        //
        // Non-fatal issues are logged only for the first item of a fan-out, so the
        // same warning is not repeated per item. Fatal issues still fail every item.
        val bindingIssues = WorkerParameterBinder.bind(plugin, worker.config.parameters)
        // Warnings go to the log for whole-worker runs and for the first item only. For example, a
        // fan-out of three items logs them in item index 0 and stays silent in indexes 1 and 2.
        if (context.itemSelection == null || context.itemSelection.index == 0) {
            bindingIssues.filterNot { it.fatal }.forEach { log.warn(it.message) }
        }
        // Fatal issues are not thrown here. They are thrown inside the try below, so they take the
        // same Throwable path as a plugin error: WorkerFailed plus a FAILED receipt.
        val fatalBindingIssues = bindingIssues.filter { it.fatal }

        // Create SDK execution context
        val executionContext = createSdkContext(
            worker = worker,
            workflow = workflow,
            outputFolder = outputFolder,
            context = context,
            logger = log,
            state = state
        )

        // Emit running status
        emit(WorkflowEvent.WorkerStatusChanged(worker.id, WorkerStatus.RUNNING))

        // Execute the plugin
        log.info("Executing plugin: ${schema.metadata.name}")

        // Terminal status for the receipt; UNKNOWN until a result is known.
        var terminalStatus = "UNKNOWN"
        // Each branch sets receiptRecorded after its receipt call. The finally block checks it, so
        // an outcome is recorded at most once, even when emit throws later.
        var receiptRecorded = false
        try {
            if (fatalBindingIssues.isNotEmpty()) {
                // Thrown before execute, so the plugin never runs with parameters the binder
                // rejected. The joined message becomes the failure detail.
                throw InvalidWorkerParameterException(fatalBindingIssues.joinToString(" ") { it.message })
            }
            val result = plugin.execute(executionContext)

            // Each branch sets terminalStatus before recording and marks the receipt as recorded,
            // so the finally block does not record it again.
            when (result) {
                is ExecutionResult.Success -> {
                    // The activity reporter is told first, then the receipt is written, then the
                    // event is emitted. A consumer reacting to WorkerCompleted therefore already
                    // sees the final activity snapshot.
                    executionContext.activityReporter.complete(result.message)
                    log.debug(result.message ?: "Execution completed successfully")
                    terminalStatus = "SUCCESS"
                    // finalizeDatastoreReceipt swallows its own failures, so the flag is set even
                    // when the audit write fails. The finally block will not retry it.
                    finalizeDatastoreReceipt(worker, workflow, context, terminalStatus).also { receiptRecorded = true }
                    emit(WorkflowEvent.WorkerCompleted(worker.id))
                }

                is ExecutionResult.PartialSuccess -> {
                    executionContext.activityReporter.complete(result.message)
                    // For example, a null message with 8 succeeded and 2 failed logs "Completed
                    // with errors: 8 succeeded, 2 failed". Each failure is then logged separately
                    // below.
                    log.warn("${result.message ?: "Completed with errors"}: ${result.filesSucceeded} succeeded, ${result.filesFailed} failed")
                    result.failures.forEach { failure: com.quameren.workerplugin.sdk.FileFailure ->
                        log.error("Failed to process ${failure.fileName}: ${failure.error}")
                    }
                    // A partial success still counts as complete for isComplete, but its receipt
                    // status stays distinct from SUCCESS.
                    terminalStatus = "PARTIAL_SUCCESS"
                    finalizeDatastoreReceipt(worker, workflow, context, terminalStatus).also { receiptRecorded = true }
                    emit(WorkflowEvent.WorkerPartialSuccess(
                        workerId = worker.id,
                        warning = result.message ?: "Completed with errors",
                        filesSucceeded = result.filesSucceeded,
                        filesFailed = result.filesFailed,
                        failures = result.failures
                    ))
                }

                is ExecutionResult.Failure -> {
                    // The plugin's own message wins when it has text after trimming. For example,
                    // a message of "  " with error IOException("disk full") becomes "IOException:
                    // disk full".
                    val pluginDetail = result.message.trim().ifEmpty { result.error.actionableFailureDetail("The worker returned a failure without an error detail.") }
                    // The detail gets the worker's name and id, for example "Worker 'Resize' (w1)
                    // failed during execution: IOException: disk full". The reporter, the log and
                    // the event all share this one message.
                    val failureMessage = worker.failureMessage(pluginDetail)
                    executionContext.activityReporter.fail(failureMessage)
                    log.error(failureMessage, result.error)
                    terminalStatus = "FAILED"
                    finalizeDatastoreReceipt(worker, workflow, context, terminalStatus).also { receiptRecorded = true }
                    emit(WorkflowEvent.WorkerFailed(worker.id, failureMessage, result.error))
                }

                is ExecutionResult.Cancelled -> {
                    // Plugin-reported cancellation is handled like a normal result. It gets a
                    // CANCELLED receipt here, unlike coroutine cancellation, which is recorded by
                    // the finally block.
                    executionContext.activityReporter.cancel(result.message)
                    log.warn(result.message)
                    terminalStatus = "CANCELLED"
                    finalizeDatastoreReceipt(worker, workflow, context, terminalStatus).also { receiptRecorded = true }
                    emit(WorkflowEvent.WorkerCancelled(worker.id))
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // This also catches cancellation raised while emitting from a branch. In that case the
            // receipt already written there is kept, because receiptRecorded stops the finally
            // block from writing CANCELLED.
            executionContext.activityReporter.cancel("Worker execution cancelled")
            terminalStatus = "CANCELLED"
            // Rethrowing keeps structured cancellation intact. The finally block still runs and
            // records CANCELLED when no receipt was written yet.
            throw e
        } catch (t: Throwable) {
            // Catch Throwable (not just Exception) so plugin Errors also surface as a worker failure.
            val failureMessage = worker.failureMessage(t.actionableFailureDetail("The worker threw an error without a detail."))
            executionContext.activityReporter.fail(failureMessage)
            // Non-Exception throwables reach the logger as a null cause. Their detail is still
            // part of failureMessage.
            log.error("Plugin execution failed: $failureMessage", t as? Exception)
            // WorkerFailed carries an Exception, so an Error is wrapped in a RuntimeException. The
            // wrapper keeps the original as its cause and uses the same message.
            val cause = (t as? Exception) ?: RuntimeException(failureMessage, t)
            terminalStatus = "FAILED"
            finalizeDatastoreReceipt(worker, workflow, context, terminalStatus).also { receiptRecorded = true }
            emit(WorkflowEvent.WorkerFailed(worker.id, failureMessage, cause))
        } finally {
            // Terminal-status receipts are best-effort and never mask the real outcome.
            if (!receiptRecorded) finalizeDatastoreReceipt(worker, workflow, context, terminalStatus)
        }
    }

    /**
     * Records the receipt for the given terminal status with [finalizeDatastoreReceipt]'s
     * `force` set, so it is also written for item runs.
     */
    override suspend fun finalizeWorkerRun(
        worker: WorkerInstance,
        workflow: Workflow,
        context: FolderExecutionContext,
        terminalStatus: String
    ) {
        // force only lifts the item-run skip. There is still no receipt without a datastore
        // service or a non-blank run id.
        finalizeDatastoreReceipt(worker, workflow, context, terminalStatus, force = true)
    }

    /**
     * Records a run receipt with the given terminal status. Failures are ignored.
     * No-op when there is no datastore service or run id, and for item runs unless
     * [force] is set.
     */
    private fun finalizeDatastoreReceipt(
        worker: WorkerInstance,
        workflow: Workflow,
        context: FolderExecutionContext,
        terminalStatus: String,
        force: Boolean = false
    ) {
        // Without a datastore service, receipts are not recorded at all. This matches
        // createProjectDatastore returning UnavailableProjectDatastore.
        val datastoreService = projectDatastoreService ?: return
        // A blank run id means there is no run to attach the receipt to, so nothing is written.
        if (context.runId.isBlank()) return
        // Item runs from executeReactive write nothing here. For fan-out items, the worker-level
        // receipt is left to finalizeWorkerRun, which passes force.
        if (context.itemSelection != null && !force) return
        // runCatching drops the result, so a failing audit write changes neither the emitted event
        // nor the exception flow of the caller.
        runCatching {
            // The receipt's source carries no item fields, unlike the actor built in
            // createProjectDatastore. It describes the worker run as a whole.
            datastoreService.auditLog.record(
                projectRoot = context.workspaceDir,
                source = RunSource2.WorkerSource(
                    workflowId = workflow.id,
                    runId = context.runId,
                    workerInstanceId = worker.id,
                    workerTypeId = runtimeWorkerTypeId,
                    basePluginId = workerPluginId,
                    workerVersion = workerVersion,
                    executionMode = context.executionMode,
                ),
                terminalStatus = terminalStatus,
            )
        }
    }

    // Combines the simple class name with the trimmed message. For example, IllegalStateException
    // with a null message and fallback "x" gives "IllegalStateException: x". A class with no
    // simple name, such as an anonymous one, falls back to the message alone or to the fallback.
    internal fun Throwable.actionableFailureDetail(fallback: String): String {
        val className = this::class.simpleName?.trim().orEmpty()
        val message = this.message?.trim().orEmpty()

        return when {
            className.isNotEmpty() && message.isNotEmpty() -> "$className: $message"
            message.isNotEmpty() -> message
            className.isNotEmpty() -> "$className: $fallback"
            else -> fallback
        }
    }

    // The worker id goes in parentheses next to the display name, so two workers with the same
    // name can still be told apart in logs.
    internal fun WorkerInstance.failureMessage(detail: String): String {
        return "Worker '$effectiveDisplayName' ($id) failed during execution: $detail"
    }

    /**
     * Plugins run through [executeReactive]; this returns a successful result without a file.
     */
    override suspend fun processFile(
        input: File,
        output: File,
        config: WorkerConfig,
        context: FolderExecutionContext
    ): Result<File?> {
        return Result.success(null)
    }

    // Matching uses the runtime worker type id, not workerPluginId. The same plugin class can
    // therefore back several worker types, each with its own adapter.
    override fun canExecute(workerType: WorkerType): Boolean {
        return workerType.id == runtimeWorkerTypeId
    }

    override fun isComplete(
        worker: WorkerInstance,
        workflow: Workflow,
        state: WorkerExecutionState
    ): Boolean {
        // Only the execution state decides this; worker and workflow are not consulted. FAILED and
        // CANCELLED are not complete, so a partial success counts but a failure does not.
        return state.status == WorkerStatus.COMPLETED ||
                state.status == WorkerStatus.PARTIAL_SUCCESS
    }

    /**
     * Create an SDK execution context from IPEK's internal model.
     */
    private fun createSdkContext(
        worker: WorkerInstance,
        workflow: Workflow,
        outputFolder: File,
        context: FolderExecutionContext,
        logger: Logger,
        state: WorkerExecutionState
    ): ExecutionContext {
        val itemSelection = context.itemSelection
        val workerIdText = worker.id
        // Both adapters wrap the same workflow bus under this worker's id. Item runs get the
        // item-scoped variant, so events from one fan-out item are kept apart from the
        // whole-worker ones.
        val scopedEventBus = if (itemSelection != null) {
            ItemScopedEventBusAdapter(context.eventBus, workerIdText)
        } else {
            SimpleWorkflowEventBusAdapter(context.eventBus, workerIdText)
        }
        // A new state manager is built for every execution, so plugin state is not carried between
        // runs by this adapter.
        val stateAdapter = PluginStateManagerImpl()
        val loggerAdapter = WorkerPluginLoggerAdapter(logger)
        val progressAdapter = PluginProgressReporterImpl(logger)
        // Each activity snapshot is forwarded to the folder context, tagged with the worker id.
        // The same reporter is handed to the process runner and the ExecutionContext, and
        // executeReactive also uses it for complete, fail and cancel.
        val activityReporter = PluginActivityReporterImpl(onSnapshot = { snapshot ->
            context.onWorkerActivity(worker.id, snapshot)
        })
        val settingsAdapter = WorkerPluginSettingsAdapter(settings, workerPluginId)
        val processRunner = IpekManagedProcessRunner(
            activityReporter = activityReporter,
            executionPolicy = worker.config.executionPolicy,
            logger = loggerAdapter
        )
        // Item runs get a per-item directory under the worker's one. For example, worker "w1" with
        // item folder "003" resolves "w1/items/003" in the workspace, while a whole-worker run
        // resolves just "w1".
        val transientWorkDir = itemSelection?.let {
            WorkflowRunStore2.resolveWorkFile(
                context.workspaceDir,
                "$workerIdText/items/${it.folderName}"
            )
        } ?: WorkflowRunStore2.resolveWorkFile(context.workspaceDir, workerIdText)

        // Resolve inputs from connections
        val inputs = resolveWorkerInputs(
            worker,
            workflow,
            context.projectRoot,
            context.workspaceDir,
            itemSelection,
            context.runtimeInputSelection
        )

        // Map the schema's effective output ports to their paths, and flag ports
        // that are folders or have many-cardinality.
        val outputPortList = schema.effectiveOutputPorts()
        // Keys are port ids. If two effective ports share an id, associate keeps the later one.
        val outputs = outputPortList.associate { it.id to it.path }
        // A port counts as a directory shape when it is a folder or has MANY cardinality. For
        // example, a single-file port with MANY cardinality is still flagged true.
        val outputFolders = outputPortList.associate {
            it.id to (it.kind == ArtifactKind.FOLDER || it.cardinality == ArtifactCardinality.MANY)
        }

        val datastore = createProjectDatastore(worker, workflow, context)

        // This is null for whole-worker runs, so plugins can use item == null to tell the two
        // modes apart.
        val itemExecutionContext = itemSelection?.let {
            ItemExecutionContext(
                id = it.itemId,
                index = it.index,
                count = it.count,
                key = it.displayKey,
                sourceKey = it.sourceKey,
                sourcePath = it.sourcePath,
                inputFingerprint = it.inputFingerprint,
                executionKey = it.executionKey,
                attempt = it.attempt
            )
        }

        // isCancelled reads state.status on every call rather than once, so a plugin polling it
        // sees a cancellation set after this context was built.
        return ExecutionContext(
            workerId = workerIdText,
            outputFolder = outputFolder,
            workingDirectory = transientWorkDir,
            projectRoot = context.projectRoot,
            eventBus = scopedEventBus,
            stateManager = stateAdapter,
            logger = loggerAdapter,
            progressReporter = progressAdapter,
            settings = settingsAdapter,
            isCancelled = {
                state.status == WorkerStatus.CANCELLED
            },
            resolvedInputs = inputs,
            outputPortPaths = outputs,
            outputPortDirectoryShapes = outputFolders,
            activityReporter = activityReporter,
            managedProcessRunner = processRunner,
            projectDatastore = datastore,
            executionMode = context.executionMode,
            item = itemExecutionContext,
            trigger = context.trigger
        )
    }

    /**
     * Build the run-scoped [ProjectDatastore] a worker reads and writes the
     * Project Datastore through.
     *
     * Returns [UnavailableProjectDatastore] when there is no datastore service
     * or no run id.
     */
    private fun createProjectDatastore(
        worker: WorkerInstance,
        workflow: Workflow,
        context: FolderExecutionContext
    ): ProjectDatastore {
        // The same service and run-id guards as the receipts apply. Unlike the receipts, item runs
        // still get a live datastore.
        val service = projectDatastoreService ?: return UnavailableProjectDatastore
        if (context.runId.isBlank()) return UnavailableProjectDatastore
        val item = context.itemSelection
        // The actor carries item id, index, key and attempt when an item is selected, so datastore
        // writes from fan-out items can be attributed to the single item.
        return ProjectDatastoreAdapter(
            service = service,
            projectRoot = context.projectRoot,
            actor = RunSource2.WorkerSource(
                workflowId = workflow.id,
                runId = context.runId,
                workerInstanceId = worker.id,
                workerTypeId = runtimeWorkerTypeId,
                basePluginId = workerPluginId,
                workerVersion = workerVersion,
                executionMode = context.executionMode,
                itemId = item?.itemId,
                itemIndex = item?.index,
                itemKey = item?.displayKey,
                attempt = item?.attempt
            ),
            declaresDatastore = schema.metadata.usesDatastore
        )
    }

    private fun resolveWorkerInputs(
        worker: WorkerInstance,
        workflow: Workflow,
        projectRoot: File,
        workspaceDir: File,
        item: ItemAttempt?,
        runtimeInputs: com.quameren.desktop.domain.usecases.builder.RuntimeInputSelection?
    ): ResolvedWorkerInputs {
        // Item runs use inputs already resolved on the ItemAttempt. The runtime input selection
        // and the resolver are not consulted for them.
        if (item != null) return item.resolvedInputs
        // Whole-worker runs resolve from the workflow's connections and bindings. Relative user
        // paths resolve against the project root and run artifacts against the workspace
        // directory.
        return workerInputResolver.resolveInputs(
            instance = worker,
            workflow = workflow,
            schema = schema,
            userBaseDir = projectRoot,
            runFolder = workspaceDir,
            selection = runtimeInputs
        )
    }

    internal fun predecessorWorkerIds(
        workflow: Workflow,
        workerId: String
    ): List<String> {
        // Every effective connection whose target is this worker contributes its source worker.
        val connectionPredecessors = workflow.effectiveConnections()
            .filter { it.toWorkerId == workerId }
            .map { it.fromWorkerId }
        // Only bindings for this worker count. Each contributes every worker referenced by its
        // worker-output refs.
        val bindingPredecessors = workflow.inputBindings
            .filter { it.workerId == workerId }
            .flatMap { binding: WorkflowInputBinding -> workerOutputRefs(binding.binding).map { it.workerId } }

        // distinct keeps the first-seen order, with connections first. For example, connections
        // [a, b] and bindings [b, c] give [a, b, c], which is the order executeReactive awaits
        // them in.
        return (connectionPredecessors + bindingPredecessors).distinct()
    }

    private fun workerOutputRefs(binding: InputBinding): List<com.quameren.workerplugin.sdk.domain.OutputPortRef> {
        // Bindings of any other kind reference no worker outputs and add no predecessors.
        return when (binding) {
            is InputBinding.WorkerOutputs -> binding.refs
            is InputBinding.Mixed -> binding.workerOutputs
            else -> emptyList()
        }
    }

    /**
     * Invoke a UI operation (button action) on the plugin.
     *
     * @param operationId The ID of the operation to invoke
     * @param parameters The parameters to pass to the operation (map of parameter name to value)
     * @return Result of the operation
     */
    suspend fun invokeUIOperation(operationId: String, parameters: Map<String, Any>): Result<Any?> {
        // withContext moves the plugin construction and the reflective call onto the IO
        // dispatcher, away from the caller's thread. It also makes every outcome a Result.
        return withContext(Dispatchers.IO) {
            try {
                // An unknown operation id returns a failure before any plugin instance is created.
                val operation = schema.uiOperations.firstOrNull { it.id == operationId }
                    ?: return@withContext Result.failure(
                        IllegalArgumentException("Unknown UI operation: $operationId for plugin $workerPluginId")
                    )

                // Create plugin instance
                val pluginInstance = workerPluginClass.getDeclaredConstructor().newInstance()

                setPluginPropertiesFromSettings(pluginInstance)

                // Extract parameters in the order defined by the operation
                val extractedParams = operation.parameters.map { param ->
                    parameters[param.name] ?: run {
                        // This throw is caught by the outer catch and becomes Result.failure.
                        // Arguments follow the operation's declared parameter order, and extra
                        // keys in the map are ignored.
                        throw IllegalArgumentException(
                            "Missing required parameter: ${param.name} for operation $operationId"
                        )
                    }
                }

                // Invoke the method
                operation.method.isAccessible = true
                // Suspending methods go through callSuspend so they are awaited. Plain methods use
                // call with the same positional arguments.
                val result = if (operation.method.isSuspend) {
                    operation.method.callSuspend(pluginInstance, *extractedParams.toTypedArray())
                } else {
                    operation.method.call(pluginInstance, *extractedParams.toTypedArray())
                }

                Result.success(result)
            } catch (e: Exception) {
                // Exceptions from construction, argument checks or the invoked method come back as
                // a failure instead of propagating to the caller.
                Result.failure(e)
            }
        }
    }

    /**
     * Creates the plugin's settings adapter; no properties are set on the instance.
     */
    private fun setPluginPropertiesFromSettings(pluginInstance: com.quameren.workerplugin.sdk.WorkerExecutor) {
        // Create settings adapter
        val settingsAdapter = WorkerPluginSettingsAdapter(settings, workerPluginId)
    }


}
