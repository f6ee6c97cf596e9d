/*
 * Runs one worker separately for each item resolved from a chosen input port, then folds the
 * per-item results into a single outcome. runPerItem checks the limits, builds the item list,
 * saves the plan, and then drives items through runItems and runItemChannel, where a producer
 * feeds a channel to a bounded set of consumers that call back into runItem. Each item either
 * reuses verified outputs from an earlier run or executes afresh, and each item's ending is
 * recorded in the shared ItemRunTracker and appended as an event to the WorkerItemStore. Two
 * pieces of state are shared across the concurrent items: the aborted flag and the map of produced
 * manifests. After the run, collectOutputs and collectDebugArtifacts merge the per-item results,
 * and a priority-ordered when picks the final status and message.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.logging.runWithTags
import com.quameren.desktop.domain.models.builder.DebugArtifactEntry
import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.OutputPortArtifactManifest
import com.quameren.desktop.domain.models.builder.ReusedItemOrigin
import com.quameren.desktop.domain.models.builder.WorkerDebugArtifactManifest
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.WorkerItemPlan
import com.quameren.desktop.domain.models.builder.WorkerItemPlanEntry
import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerItemStatus
import com.quameren.desktop.domain.models.builder.WorkerItemSummary
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.InputResolver
import com.quameren.desktop.domain.usecases.builder.ItemizationResolution
import com.quameren.desktop.domain.usecases.builder.OutputManifestBuilder
import com.quameren.desktop.domain.usecases.builder.WorkerOutputValidationResult
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.ItemAttempt
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Runs a worker once per item instead of once for the whole run.
 *
 * The item plan is saved before the first item runs, and every item's outcome is recorded.
 */
internal class RunPerItemExecutor(
  private val inputResolver: InputResolver,
  private val progressSink: ConcurrencyLimiter,
  /** Clock used for item timestamps and durations. */
  private val clock: () -> Long = { System.currentTimeMillis() },
) {


  /**
   * Execute per item.
   *
   * @param folder the worker's folder.
   */
  suspend fun runPerItem(
    instance: WorkerInstance,
    workflow: Workflow,
    schema: WorkerPluginSchema,
    executor: WorkerExecutor2,
    context: FolderExecutionContext,
    folder: File,
    priorState: WorkerExecutionState,
    onCounts: (WorkerItemCounts) -> Unit = {},
    reuse: ItemizationOptions? = null,
  ): PerItemRunOutcome {
    // The itemization config supplies the iterated port, the item limit, the overall timeout, the
    // concurrency and the mode that are used below.
    val itemization = instance.config.itemization
    val workspaceDir = context.workspaceDir
    val store = WorkerItemStore(workspaceDir, instance.id, clock = clock)
    val outputs = OutputManifestBuilder(workspaceDir)

    // Inputs are resolved from the reuse source folder when there is one.
    val source = reuse?.sourceFolder ?: workspaceDir

    // After the null-or-blank check below returns early, this value is smart-cast to a non-null
    // String for the calls that follow.
    val iteratedPortId = itemization.iteratedInputPortId
    if (iteratedPortId.isNullOrBlank()) {
      return blockedResult(
        "'${instance.effectiveDisplayName}' is set to run per item but names no input port to iterate " +
          "over. Choose one under \"Run per item\".",
      )
    }

    // The project root is the base for user paths, and the run folder is the reuse source when one
    // is given. This means a reuse run resolves its items from the earlier run's files.
    val resolved = inputResolver.resolveItemizedInputs(
      instance = instance, workflow = workflow, schema = schema,
      userBaseDir = context.projectRoot, runFolder = source,
      iteratedInputPortId = iteratedPortId,
    )
    // Every resolution issue is joined into one space-separated message, and the worker is blocked
    // without any item running.
    if (resolved.issues.isNotEmpty()) return blockedResult(resolved.issues.joinToString(" ") { it.message })

    // The limit is inclusive. For example, with maxItems 100, exactly 100 resolved items pass and
    // 101 items are blocked.
    if (resolved.items.size > itemization.maxItems) {
      return blockedResult(
        "'${instance.effectiveDisplayName}' would run at least ${resolved.items.size} times, over its " +
          "limit of ${itemization.maxItems}. Narrow the input, or raise \"Max items\" (ceiling " +
          "10000).",
      )
    }
    // The confirmation threshold is fixed at 500 and is strict, so 500 items run without
    // acknowledgement and 501 items need it. This check comes after the maxItems check, so a run
    // that breaks both limits reports the maxItems message.
    if (!context.largeFanOutAcknowledged && resolved.items.size > 500) {
      return blockedResult(
        "'${instance.effectiveDisplayName}' resolved ${resolved.items.size} items, above the " +
          "500-item confirmation threshold. Every external call " +
          "and side effect this worker makes would happen ${resolved.items.size} times. Re-run with the " +
          "large fan-out acknowledged, or narrow the input.",
      )
    }

    // May be EMPTY.
    val items: List<ArtifactRef> = ArtifactItemizer.buildItems(
      artifacts = resolved.items, runDir = source, projectDir = context.projectRoot,
    )
    // An empty item list returns before any plan is saved or tracker is created, so an empty run
    // leaves only the summary written by emptyRunResult.
    if (items.isEmpty()) return emptyRunResult(instance, store)

    // The plan is built from the same source folder the inputs were resolved from, so its
    // fingerprints describe what this run actually iterates.
    val plan = buildItemPlan(instance, itemization, iteratedPortId, items, resolved, source, context.projectRoot)
    // Saving the plan before anything runs means the store always holds the full item list, even
    // when the run is stopped or crashes part-way.
    store.savePlan(plan)

    // Manifests are recorded as each item finishes.
    val producedManifests = ConcurrentHashMap<String, WorkerOutputManifest>()

    // The tracker sees every item up front. This lets it count items that never start, and it is
    // the one place whose finish() produces the summary that is read after the run.
    val tracker = ItemRunTracker(
      items = items,
      workerId = instance.id,
      store = store,
      pollIntervalMs = pollIntervalFor(items.size),
      onCounts = onCounts,
    )

    // The aborted flag is shared by every concurrent item. markFailed sets it under fail-fast, the
    // channel producer and consumers watch it, and it is read again when the status is chosen.
    val aborted = java.util.concurrent.atomic.AtomicBoolean(false)

    // The launcher binds all per-item arguments once. Its runSuspend is the function each consumer
    // calls per item, and it reaches back into runItem through itemRun = this. The worker folder
    // is passed as its workspaceDir, so item folders live under the worker folder.
    val runItem: suspend (ArtifactRef) -> Unit = ItemRunLauncher(
      itemRun = this, items = items, instance = instance, workflow = workflow,
      schema = schema, workerExecutor = executor, folderContext = context, workspaceDir = folder,
      resolution = resolved, store = store, manifestBuilder = outputs,
      tracker = tracker, builderOutputs = producedManifests,
      itemization = itemization, run = aborted, options = reuse,
    )::runSuspend

    var cancelled = false
    var timedOut = false
    var internalError: Throwable? = null

    // All item execution runs inside one overall timeout, and each catch below only records what
    // ended it, so finalization always follows.
    try {
      withTimeout(itemization.overallTimeoutSeconds.toDuration(DurationUnit.SECONDS)) {
        runItems(items, itemization, aborted, runItem)
      }
    } catch (e: TimeoutCancellationException) {
      timedOut = true
    } catch (e: CancellationException) {
      // A cancellation is recorded here rather than rethrown, so the method goes on to finalize
      // and returns a CANCELLED outcome.
      cancelled = true
    } catch (e: Throwable) {
      // Any other error is kept and reported as fan_out_internal. The earliest error wins, because
      // the later steps only fill this in when it is still null.
      internalError = e
    }

    // Finalize on NonCancellable.
    var finalizeFailure: String? = null
    // NonCancellable lets the summary be produced even while the calling coroutine is being
    // cancelled. If tracker.finish() throws, a summary is rebuilt directly from the store, and the
    // error text is kept for the message.
    val summary: WorkerItemSummary = withContext(NonCancellable) {
      try {
        tracker.finish()
      } catch (t: Throwable) {
        finalizeFailure = ErrorMessages.describe(t)
        store.buildSummary()
      }
    }
    // The counts and states come from the summary, so they reflect what was recorded for each
    // item, not how the run ended.
    val counts = summary.counts
    val states = summary.items

    // Only succeeded and reused items contribute outputs.
    val outputs2 = withContext(NonCancellable) {
      // Output collection also runs under NonCancellable. On failure it falls back to an empty
      // manifest with no issues, and the error is kept only if no earlier one exists.
      try {
        collectOutputs(
          instance = instance, schema = schema, outputs = outputs,
          folder = folder, store = store,
          items = items, itemStates = states, manifests = producedManifests,
        )
      } catch (t: Throwable) {
        if (internalError == null) internalError = t
        WorkerOutputValidationResult(outputManifest = WorkerOutputManifest(instance.id), issues = emptyList())
      }
    }
    val debugManifest = withContext(NonCancellable) {
      // Debug collection follows the same rule: a failure yields an empty debug manifest, and the
      // error only counts when no earlier error was recorded.
      try {
        collectDebugArtifacts(
          instance = instance, outputs = outputs,
          folder = folder, store = store, items = items,
        )
      } catch (t: Throwable) {
        if (internalError == null) internalError = t
        WorkerDebugArtifactManifest(workerId = instance.id)
      }
    }

    // The branches are checked in priority order: cancellation, timeout, internal error, fail-fast
    // abort, then the item counts. For example, a run that timed out after one item failed under
    // fail-fast still reports the group timeout.
    val translated = when {
      cancelled -> PerItemRunOutcome(
        status = ItemOutcome.CANCELLED, counts = counts, itemStates = states,
        message = "Stopped after ${counts.succeededOrReused} of ${counts.total} items.",
        outputManifest = outputs2.outputManifest, outputValidation = outputs2,
        debugArtifactManifest = debugManifest,
      )
      timedOut -> PerItemRunOutcome(
        status = ItemOutcome.FAILED, counts = counts, itemStates = states,
        message = "Run per item exceeded its ${itemization.overallTimeoutSeconds}s group timeout after " +
          "${counts.succeededOrReused} of ${counts.total} items (fan_out_timeout).",
        outputManifest = outputs2.outputManifest, outputValidation = outputs2,
        debugArtifactManifest = debugManifest,
      )
      // This branch is also taken when items all finished but the summary or output collection
      // threw, so the status is FAILED even if every item succeeded.
      internalError != null || finalizeFailure != null -> {
        // Finalization is incomplete.
        val raw = internalError
        // The finalize message takes precedence. When it is null, the branch condition guarantees
        // that internalError is set, so the non-null assertion holds.
        val detail = finalizeFailure ?: ErrorMessages.describe(raw!!)
        PerItemRunOutcome(
          status = ItemOutcome.FAILED, counts = counts, itemStates = states,
          message = "Run-per-item finalization failed (fan_out_internal): $detail",
          outputManifest = outputs2.outputManifest, outputValidation = outputs2,
          debugArtifactManifest = debugManifest,
        )
      }
      // This is reached only when a failure, or a worker-side cancellation, set the flag under
      // fail-fast and no stronger cause applies. Items that never started are listed separately as
      // never started.
      aborted.get() -> PerItemRunOutcome(
        status = ItemOutcome.FAILED, counts = counts, itemStates = states,
        message = buildString {
          append("Stopped on the first item failure: ")
          append("${counts.failed} failed, ${counts.succeededOrReused} succeeded, ${counts.notRun} never started.")
        },
        outputManifest = outputs2.outputManifest, outputValidation = outputs2,
        debugArtifactManifest = debugManifest,
      )
      // Nothing succeeded or was reused.
      counts.succeededOrReused == 0 && counts.unsuccessful > 0 -> PerItemRunOutcome(
        status = ItemOutcome.FAILED, counts = counts, itemStates = states,
        message = "No item produced a usable result: ${counts.failed} failed, " +
          "${counts.cancelled} cancelled, ${counts.notRun} not run, ${counts.interrupted} interrupted.",
        outputManifest = outputs2.outputManifest, outputValidation = outputs2,
        debugArtifactManifest = debugManifest,
      )
      // For example, 10 items with 7 succeeded, 2 failed and 1 cancelled give "3 of 10 items did
      // not produce a result (2 failed, 1 cancelled)".
      counts.unsuccessful > 0 -> PerItemRunOutcome(
        status = ItemOutcome.PARTIAL_SUCCESS, counts = counts, itemStates = states,
        message = "${counts.unsuccessful} of ${counts.total} items did not produce a result " +
          "(${counts.failed} failed, ${counts.cancelled} cancelled).",
        outputManifest = outputs2.outputManifest, outputValidation = outputs2,
        debugArtifactManifest = debugManifest,
      )
      else -> PerItemRunOutcome(
        status = ItemOutcome.SUCCEEDED, counts = counts, itemStates = states,
        outputManifest = outputs2.outputManifest, outputValidation = outputs2,
        debugArtifactManifest = debugManifest,
      )
    }
    return translated
  }

  /**
   * Runs [runItem] for the [items]. An [ItemizationAbortSignal] ends the run early as a normal return.
   */
  private suspend fun runItems(
    items: List<ArtifactRef>,
    itemization: WorkerItemization,
    abort: java.util.concurrent.atomic.AtomicBoolean,
    runItem: suspend (ArtifactRef) -> Unit,
  ) {
    // coroutineScope waits for the producer and all consumers. Catching ItemizationAbortSignal
    // outside it turns a fail-fast stop into a normal return, so runPerItem sees no error and
    // reads the aborted flag instead.
    try {
      coroutineScope {
        // The executor itself is handed to each consumer alongside the runItem function.
        runItemChannel(itemization, this@RunPerItemExecutor, items, abort, runItem)
      }
    } catch (_: ItemizationAbortSignal) {
      // An abort ends the run without an error.
    }
  }

  /** Run ONE item end to end and persist its outcome. */
  internal suspend fun runItem(
    item: ArtifactRef,
    index: Int,
    count: Int,
    instance: WorkerInstance,
    workflow: Workflow,
    schema: WorkerPluginSchema,
    executor: WorkerExecutor2,
    context: FolderExecutionContext,
    folder: File,
    resolved: ItemizationResolution,
    store: WorkerItemStore,
    outputs: OutputManifestBuilder,
    tracker: ItemRunTracker,
    manifests: MutableMap<String, WorkerOutputManifest>,
    failFast: Boolean,
    aborted: java.util.concurrent.atomic.AtomicBoolean,
    reuse: ItemizationOptions?,
  ) {
    // The item folder and its recorded relative path both come from the store for the same item
    // path, so the event log and the folder on disk line up.
    val dir = store.itemDir(folder, item.relativePath)
    val relPath = store.relativePath(folder, item.relativePath)
    val start = clock()
    // The attempt number comes from the reuse options when they have a count for this item;
    // otherwise it is 1.
    val attempt = reuse?.attemptCounts?.get(item.id) ?: 1
    try {
      // An item with a recorded prior state reuses that run's outputs instead of running again.
      val priorRecord = reuse?.priorStates?.get(item.id)
      // Both the reuse options and a prior record for this item id are needed. Reused items skip
      // fingerprinting and execution entirely.
      if (reuse != null && priorRecord != null) {
        reuseOutputs(
          item, priorRecord, reuse, instance, schema, outputs,
          store, tracker, manifests, dir, relPath, start,
        )
        return
      }

      // Fingerprint the item's input and derive its execution key.
      tracker.beginFingerprinting(item)
      // The execution key pairs the item id with its input digest, so the same file under another
      // item id gets a different key.
      val inputDigest = ArtifactItemizer.computeFileDigest(item.artifact.asFile())
      val executionKey = ArtifactItemizer.digestPair(item.id, inputDigest)
      // The fingerprint event is written before validation, so it is logged even for items that
      // later fail their input contract.
      store.appendEvent(
        index = item.index, itemId = item.id,
        type = WorkerItemEventType.INPUT_FINGERPRINTED,
        inputDigest = inputDigest, executionKey = executionKey,
      )

      // The item's inputs are the shared resolution with the iterated port narrowed to this one
      // artifact.
      val itemInputs = inputResolver.withArtifact(
        resolution = resolved, artifact = item.artifact,
      )
      // Validated before the item folder is created.
      val inputIssues = inputResolver.validateResolvedInputs(
        instance = instance, schema = schema, inputs = itemInputs,
      )
      // An input-contract failure returns before mkdirs, so no empty item folder is left behind.
      if (inputIssues.isNotEmpty()) {
        val detail = inputIssues.joinToString(" ") { it.message }
        markFailed(item, store, tracker, start, relPath, "input_contract", detail, failFast, aborted, attempt)
        return
      }

      // The attempt context carries the item's identity, position and fingerprints to the worker
      // through the copied folder context.
      val context2 = ItemAttempt(
        iteratedInputPortId = resolved.iteratedInputPortId, artifact = item.artifact,
        resolvedInputs = itemInputs,
        itemId = item.id, index = index, count = count,
        displayKey = item.label, sourceKey = item.sourceKey, sourcePath = item.artifact.path,
        inputFingerprint = inputDigest, executionKey = executionKey,
        folderName = item.relativePath, attempt = attempt,
      )

      // The folder is created before the item is marked running, so the recorded relative path
      // exists once RUNNING is logged.
      dir.mkdirs()
      tracker.markRunning(item = item, relativePath = relPath, inputDigest = inputDigest, executionKey = executionKey)
      store.appendEvent(
        index = item.index, itemId = item.id, type = WorkerItemEventType.RUNNING,
        relativePath = relPath,
        attempt = context2.attempt,
      )

      // Each item gets its own fresh RUNNING state, so no state from one item carries into
      // another.
      val state = WorkerExecutionState(
        workerId = instance.id,
        status = WorkerStatus.RUNNING,
      )
      // Per-item progress callbacks are replaced with no-ops. Progress is instead reported in
      // aggregate through the tracker.
      val itemContext = context.copy(
        // Per-item progress and activity are not forwarded.
        onProgress = { _, _ -> }, onWorkerActivity = { _, _ -> }, itemSelection = context2,
      )
      var executionError: String? = null
      var cancelledByWorker = false
      runWithTags(
        "item:${item.label}",
        "item-id:${item.id}",
        "item-index:${item.index}",
      ) {
        // Collecting the event flow runs the worker to completion. Each WorkerFailed overwrites
        // the error, so the last reported error is the one that is kept.
        executor.executeReactive(
          worker = instance, workflow = workflow, outputFolder = dir,
          state = state, context = itemContext,
        ).collect { event ->
          when (event) {
            is WorkflowEvent.WorkerCancelled -> cancelledByWorker = true
            is WorkflowEvent.WorkerFailed -> executionError = event.error
            else -> Unit
          }
        }
      }
      // A worker cancellation is checked before any error, so an item that reported both is
      // recorded as cancelled.
      if (cancelledByWorker) {
        markCancelled(item, store, tracker, start, relPath, "Worker cancelled this item.", attempt)
        // Under fail-fast a cancelled item also stops the run.
        if (failFast) aborted.set(true)
        return
      }

      val err = executionError
      if (err != null) {
        markFailed(item, store, tracker, start, relPath, "worker_failed", err, failFast, aborted, attempt)
        return
      }

      // Validate NOW.
      val validation = outputs.buildOutputManifest(instance, schema, dir)
      when {
        !validation.hasNoIssues -> {
          markFailed(
            item, store, tracker, start, relPath, "output_contract",
            validation.describeIssues(), failFast, aborted, attempt,
          )
        }
        else -> {
          manifests[item.id] = validation.outputManifest
          // The artifact count sums across all ports. For example, 2 artifacts on one port and 3
          // on another give 5.
          val count = validation.outputManifest.outputsByPort.values.sumOf { it.artifacts.size }
          // The output digest can be null; it is stored as is and later becomes the recorded
          // fingerprint that reuse compares against.
          val outputDigest = ArtifactItemizer.digestDirectoryOrNull(dir)
          markSucceeded(item, store, tracker, start, relPath, count, attempt, outputDigest)
        }
      }
    } catch (e: CancellationException) {
      // The item is recorded as cancelled before the cancellation continues.
      withContext(NonCancellable) {
        // NonCancellable lets the store and tracker writes finish inside an already-cancelled
        // coroutine.
        markCancelled(item, store, tracker, start, relPath, "Stopped.", attempt)
      }
      // The exception is rethrown so that the surrounding scope and the catches in runPerItem
      // still see the cancellation.
      throw e
    } catch (t: Throwable) {
      // An unexpected error is recorded as this item's failure.
      val msg = t.message ?: t::class.simpleName ?: "Unknown error"
      // The class's simple name becomes the failure category, with "error" used for anonymous
      // classes. Fail-fast applies here as it does for other failures.
      markFailed(item, store, tracker, start, relPath, t::class.simpleName ?: "error", msg, failFast, aborted, attempt)
    }
  }

  /**
   * Reuse an item's outputs from an earlier run: they must still be present and unchanged, are copied into
   * [dir], and the copy is verified before the item is recorded as reused.
   */
  private suspend fun reuseOutputs(
    item: ArtifactRef,
    priorRecord: WorkerItemRunState,
    reuse: ItemizationOptions,
    instance: WorkerInstance,
    schema: WorkerPluginSchema,
    outputs: OutputManifestBuilder,
    store: WorkerItemStore,
    tracker: ItemRunTracker,
    manifests: MutableMap<String, WorkerOutputManifest>,
    dir: File,
    relPath: String,
    start: Long,
  ) {
    // A reused item keeps the attempt count of the run it came from, not the count from the reuse
    // options.
    val priorAttempt = priorRecord.attempts
    val sourceRun = reuse.sourceRunId
    // Reuse failures never trigger fail-fast: a fresh flag is passed and failFast is false, so one
    // bad reuse leaves the other items running.
    suspend fun reuseFailed(category: String, detail: String) {
      markFailed(
        item, store, tracker, start, relPath, category, detail,
        false, java.util.concurrent.atomic.AtomicBoolean(false), priorAttempt,
      )
    }

    // The recorded folder is resolved inside the source run folder. If its canonical path falls
    // outside that folder, for example through "..", it is treated as missing.
    val src = priorRecord.outputFolder
      ?.let { File(reuse.sourceFolder, it) }
      ?.takeIf { it.canonicalFile.toPath().startsWith(reuse.sourceFolder.canonicalFile.toPath()) }
    if (src == null || !src.isDirectory) {
      reuseFailed("reuse_source_missing", "The outputs to reuse from $sourceRun are no longer on disk.")
      return
    }

    // With no recorded fingerprint, the outputs cannot be checked. If the on-disk digest is null
    // or differs from the recorded one, the files are treated as changed.
    val recorded = priorRecord.outputFingerprint
    val onDisk = ArtifactItemizer.digestDirectoryOrNull(src)
    if (recorded == null || onDisk != recorded) {
      reuseFailed(
        "reuse_source_changed",
        if (recorded == null) {
          "The outputs to reuse from $sourceRun were recorded before Larkspur started fingerprinting " +
            "results, so they cannot be verified. Run this item again."
        } else {
          "The outputs to reuse from $sourceRun changed on disk since that run finished. " +
            "Reusing them would report edited files as that run's result."
        },
      )
      return
    }

    // Copy the outputs into this item's folder.
    val copy = runCatching {
      dir.parentFile?.mkdirs()
      ErrorMessages.copyOutputs(src, dir)
    }.exceptionOrNull()
    if (copy != null) {
      reuseFailed("reuse_copy_failed", "Could not copy the reused outputs from $sourceRun: ${copy.message ?: "unknown error"}")
      return
    }

    // The copy is validated against the current schema, so outputs that no longer fit the worker's
    // ports are rejected.
    val validation = outputs.buildOutputManifest(instance, schema, dir)
    if (!validation.hasNoIssues) {
      reuseFailed("reuse_output_invalid", validation.describeIssues())
      return
    }

    // The copy must fingerprint the same as the original.
    val ownFingerprint = ArtifactItemizer.digestDirectoryOrNull(dir)
    if (ownFingerprint != recorded) {
      reuseFailed(
        "reuse_copy_mismatch",
        "The copy of $sourceRun's outputs for this item does not match the original. " +
          "The copy may have been interrupted; run this item again.",
      )
      return
    }

    manifests[item.id] = validation.outputManifest
    val count = validation.outputManifest.outputsByPort.values.sumOf { it.artifacts.size }
    // The origin ties this item to the earlier run's item and its artifact ids; when that item has
    // no entry, the id list is empty.
    val origin = ReusedItemOrigin(
      runId = sourceRun,
      itemId = priorRecord.itemId,
      artifactIds = reuse.priorOrigins[priorRecord.itemId] ?: emptyList(),
    )
    // The end time is the moment verification finished, and the fingerprint recorded is the
    // earlier run's, which the copy was just shown to match.
    tracker.recordOutcome(
      item = item, status = WorkerItemStatus.REUSED, start = start, end = clock(),
      relPath = relPath, artifactCount = count, category = null, message = null, reusedFrom = origin,
      attempts = priorAttempt, outputFingerprint = recorded,
    )
    // The event keeps the prior run's input fingerprint and execution key, and logs a duration of
    // 0 because nothing was executed.
    store.appendEvent(
      index = item.index, itemId = item.id, type = WorkerItemEventType.REUSED,
      inputDigest = priorRecord.inputFingerprint, executionKey = priorRecord.executionKey,
      relativePath = relPath, artifactCount = count, outputDigest = recorded,
      durationMs = 0L, attempt = priorAttempt, reusedFrom = origin,
    )
  }

  // The tracker's end time and the event's duration each read the clock separately, so they can
  // differ by the time between the two calls.
  private suspend fun markSucceeded(
    item: ArtifactRef,
    store: WorkerItemStore,
    tracker: ItemRunTracker,
    start: Long,
    relPath: String?,
    artifactCount: Int,
    attempts: Int,
    outputFingerprint: String?,
  ) {
    tracker.recordOutcome(
      item = item, status = WorkerItemStatus.SUCCEEDED, start = start, end = clock(),
      relPath = relPath, artifactCount = artifactCount, category = null, message = null,
      attempts = attempts, outputFingerprint = outputFingerprint,
    )
    store.appendEvent(
      index = item.index, itemId = item.id, type = WorkerItemEventType.SUCCEEDED,
      relativePath = relPath, artifactCount = artifactCount,
      outputDigest = outputFingerprint, durationMs = clock() - start, attempt = attempts,
    )
  }

  // Records a FAILED outcome with no artifacts. Under fail-fast it also raises the shared abort
  // flag, which is never cleared here.
  private suspend fun markFailed(
    item: ArtifactRef,
    store: WorkerItemStore,
    tracker: ItemRunTracker,
    start: Long,
    relPath: String?,
    category: String,
    detail: String,
    failFast: Boolean,
    aborted: java.util.concurrent.atomic.AtomicBoolean,
    attempts: Int,
  ) {
    tracker.recordOutcome(
      item = item, status = WorkerItemStatus.FAILED, start = start, end = clock(),
      relPath = relPath, artifactCount = 0, category = category, message = detail,
      attempts = attempts,
    )
    store.appendEvent(
      index = item.index, itemId = item.id, type = WorkerItemEventType.FAILED,
      relativePath = relPath, artifactCount = 0, failureCategory = category, failureMessage = detail,
      durationMs = clock() - start, attempt = attempts,
    )
    if (failFast) aborted.set(true)
  }

  // Cancellation uses the fixed category "cancelled" and does not touch the abort flag; the
  // callers decide whether it should stop the run.
  private suspend fun markCancelled(
    item: ArtifactRef,
    store: WorkerItemStore,
    tracker: ItemRunTracker,
    start: Long,
    relPath: String?,
    message: String,
    attempts: Int,
  ) {
    tracker.recordOutcome(
      item = item, status = WorkerItemStatus.CANCELLED, start = start, end = clock(),
      relPath = relPath, artifactCount = 0, category = "cancelled", message = message,
      attempts = attempts,
    )
    store.appendEvent(
      index = item.index, itemId = item.id, type = WorkerItemEventType.CANCELLED,
      relativePath = relPath, failureCategory = "cancelled", failureMessage = message,
      durationMs = clock() - start, attempt = attempts,
    )
  }

  /**
   * Gather every successful item's outputs into one worker-level manifest.
   */
  private fun collectOutputs(
    instance: WorkerInstance,
    schema: WorkerPluginSchema,
    outputs: OutputManifestBuilder,
    folder: File,
    store: WorkerItemStore,
    items: List<ArtifactRef>,
    itemStates: List<WorkerItemRunState>,
    manifests: Map<String, WorkerOutputManifest>,
  ): WorkerOutputValidationResult {
    // States are looked up by item id; if two states share an id, the later one in the list wins.
    val stateByItem = itemStates.associateBy { it.itemId }
    val byPort = mutableMapOf<String, MutableList<OutputArtifactEntry>>()
    val labels = mutableMapOf<String, String>()
    // Every schema output port is seeded, so it appears in the merged manifest even when no item
    // produced anything for it.
    schema.effectiveOutputPorts().forEach { port ->
      byPort[port.id] = mutableListOf()
      labels[port.id] = port.label
    }
    for (item in items) {
      // Items with no recorded state are skipped, as are items that did not succeed or get reused.
      val state = stateByItem[item.id] ?: continue
      if (state.status != WorkerItemStatus.SUCCEEDED && state.status != WorkerItemStatus.REUSED) continue
      // Prefer the manifest built at completion. Rebuild only if it is absent.
      val manifest = manifests[item.id] ?: outputs.buildOutputManifest(
        instance, schema, store.itemDir(folder, item.relativePath),
      ).outputManifest
      for ((portId, port) in manifest.outputsByPort) {
        // Ports missing from the schema are still kept. The schema's label wins over an item's
        // label because putIfAbsent keeps the first one.
        val bucket = byPort.getOrPut(portId) { mutableListOf() }
        labels.putIfAbsent(portId, port.outputPortLabel)
        // Each artifact id gets the item index appended, for example "report" from item 3 becomes
        // "report_i3", so ids from different items do not collide.
        for (artifact in port.artifacts) {
          // Disambiguate ids across items.
          bucket += artifact.copy(
            id = "${artifact.id}_i${item.index}",
            itemId = item.id, itemIndex = item.index, itemKey = item.label,
          )
        }
      }
    }
    // A port with no label falls back to its id as the label.
    val merged = buildMap {
      for ((portId, list) in byPort) {
        put(portId, OutputPortArtifactManifest(instance.id, portId, labels[portId] ?: portId, list.toList()))
      }
    }
    // Per-item validation has already happened, so the merged result carries no issues.
    return WorkerOutputValidationResult(
      outputManifest = WorkerOutputManifest(instance.id, merged),
      issues = emptyList(),
    )
  }

  /** Aggregate debug artifacts, capped at 200 entries. */
  private fun collectDebugArtifacts(
    instance: WorkerInstance,
    outputs: OutputManifestBuilder,
    folder: File,
    store: WorkerItemStore,
    items: List<ArtifactRef>,
  ): WorkerDebugArtifactManifest {
    // At most 200 item entries are gathered, after which item scanning stops.
    val aggregated = mutableListOf<DebugArtifactEntry>()
    var anyTruncated = false
    for (item in items) {
      // Once the cap is reached before an item, the loop ends without scanning that item or any
      // later ones.
      if (aggregated.size >= 200) {
        anyTruncated = true
        break
      }
      val itemDir = store.itemDir(folder, item.relativePath)
      if (!itemDir.isDirectory) continue
      val found = outputs.scanDebugArtifacts(instance.id, itemDir)
      // A per-item scan that was itself cut short marks the whole manifest as truncated.
      if (found.truncated) anyTruncated = true
      for (entry in found.artifacts) {
        // Within one item's entries, overflow is counted as truncation but skipped rather than
        // ending the loop.
        if (aggregated.size >= 200) {
          anyTruncated = true
          continue
        }
        aggregated += entry.copy(
          id = "${entry.id}_i${item.index}",
          itemId = item.id, itemIndex = item.index, itemKey = item.label,
        )
      }
    }
    // Debug output at the worker folder's root, leaving out anything under the item folders.
    val own = outputs.scanDebugArtifacts(instance.id, folder)
    // Root-level entries exclude any path containing "/items/", so item artifacts are not listed
    // twice.
    val rootEntries = own.artifacts.filterNot { it.runRelativePath.contains("/items/") }
    // Root entries come first, so they survive the cap. For example, 50 root entries and 200 item
    // entries keep all 50 root entries and the first 150 item entries.
    val merged = (rootEntries + aggregated).take(200)
    // Truncation is reported when any scan was cut short or the combined list went over 200.
    val truncated = anyTruncated || own.truncated || rootEntries.size + aggregated.size > 200
    return WorkerDebugArtifactManifest(instance.id, merged, truncated)
  }

  private fun buildItemPlan(
    instance: WorkerInstance, itemization: WorkerItemization, iteratedPortId: String,
    items: List<ArtifactRef>, resolved: ItemizationResolution, fromFolder: File,
    projectRoot: File,
  ): WorkerItemPlan {
    // The worker and broadcast-input fingerprints come from the same input folder that items were
    // resolved from, which ties the plan to that exact source.
    val redrive = RedrivePlanFingerprints.computeFingerprints(
      originalWorker = instance, itemization = resolved, inputDir = fromFolder,
      outputDir = projectRoot,
    )
    val now = clock()
    return WorkerItemPlan(
      workerId = instance.id,
      mode = itemization.mode, iteratedInputPortId = iteratedPortId,
      workerFingerprint = redrive.workerFingerprint,
      broadcastInputFingerprint = redrive.broadcastInputFingerprint,
      createdAt = now, total = items.size,
      items = items.map { item ->
        WorkerItemPlanEntry(
          itemId = item.id, index = item.index, sourceKey = item.sourceKey,
          displayKey = item.label, folderName = item.relativePath,
          sourcePath = item.artifact.path,
        )
      },
    )
  }

  // The poll interval is half the item count in milliseconds, but never below 750. For example,
  // 1,000 items give 750 and 4,000 items give 2,000.
  private fun pollIntervalFor(total: Int): Long = (total / 2).toLong().coerceAtLeast(750L)

  // A blocked result carries zero counts and no manifests, because no item ran.
  private fun blockedResult(message: String): PerItemRunOutcome =
    PerItemRunOutcome(status = ItemOutcome.BLOCKED, counts = WorkerItemCounts(), message = message)

  // An empty run still tries to save a summary, ignoring any failure, and it reports SUCCEEDED
  // with an empty output manifest.
  private suspend fun emptyRunResult(instance: WorkerInstance, store: WorkerItemStore): PerItemRunOutcome {
    val counts = WorkerItemCounts()
    runCatching { store.saveSummary(store.buildSummary()) }
    val empty = WorkerOutputManifest(instance.id)
    return PerItemRunOutcome(
      status = ItemOutcome.SUCCEEDED, counts = counts,
      message = "'${instance.effectiveDisplayName}' had nothing to iterate — the port resolved 0 items.",
      outputManifest = empty, outputValidation = WorkerOutputValidationResult(empty, emptyList()),
    )
  }

  /**
   * Feeds [items] through a channel to as many consumers as the worker's item concurrency allows.
   * Each item also holds a permit of the app-wide [progressSink] while it runs, and [abort] stops
   * every consumer with an [ItemizationAbortSignal].
   */
  private fun CoroutineScope.runItemChannel(
    itemization: WorkerItemization,
    executor: RunPerItemExecutor,
    items: List<ArtifactRef>,
    abort: java.util.concurrent.atomic.AtomicBoolean,
    runItem: suspend (ArtifactRef) -> Unit,
  ) {
    // A channel created with no capacity is a rendezvous channel, so the producer hands over an
    // item only when a consumer is ready to take it.
    val channel = Channel<ArtifactRef>()
    // The producer is given the abort flag, so it can stop feeding items once the flag is set.
    launch { ChannelItemProducer(items, abort, channel).runSuspend(this) }
    // The number of consumers is the concurrency clamped to between 1 and the item count. For
    // example, concurrency 8 with 3 items starts 3 consumers, and concurrency 0 starts 1.
    repeat(itemization.concurrency.coerceIn(1, items.size.coerceAtLeast(1))) {
      launch { ChannelItemConsumer(channel, abort, progressSink, runItem, executor).runSuspend(this) }
    }
  }

  private companion object
}
