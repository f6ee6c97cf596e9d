/*
 * Plans a per-item retry of one worker inside an earlier run folder. planRetry checks, in order,
 * that the worker still exists, is not the target of an exclusive input group, has a loaded type
 * with a schema, still runs per item, and that the run has a manifest. The first check that fails
 * returns a RetryFailure holding a single detail. Otherwise it loads the item store's summary and
 * plan and resolves the itemized inputs. It then hands all of this to RetryPlanner, which decides
 * which items are reused and which are rerun. That decision becomes ItemizationOptions plus
 * warning notes inside an ItemRetryRequest.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.InputResolver
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.domain.usecases.builder.OutputManifestBuilder
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import java.io.File

/**
 * The run store and input resolver default to new instances; only the worker type registry has to
 * be supplied.
 */
class ItemizedRetryPlanner(
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val runStore: WorkflowRunStore = WorkflowRunStore(),
    private val inputResolver: InputResolver = InputResolver(),
) {
    fun planRetry(
        workflow: Workflow,
        baseDir: File,
        workerId: String,
        runFolder: File,
    ): ItemizationPlan {
        val runName = runFolder.name
        val instance = workflow.workers.find { it.id == workerId }
            ?: return retryFailure(
                runId = runName,
                workerId = workerId,
                reason = FailureReason.NOT_ITEMIZED,
                message = "Worker '$workerId' is not in this workflow any more.",
            )
        // Any exclusive input group that targets this worker blocks the retry, even before the
        // worker type is looked up.
        if (workflow.exclusiveInputGroups.any { it.targetWorkerId == workerId }) {
            return retryFailure(
                runId = runName,
                workerId = workerId,
                reason = FailureReason.EXCLUSIVE_SOURCE_REQUIRES_DECISION,
                message = "This worker still depends on a Route-selected input. Pin that " +
                    "input as an ordinary replacement or rerun from the Route.",
            )
        }

        val workerType = workerTypeRegistry.find(instance.workerTypeId)
            ?: return retryFailure(
                runId = runName,
                workerId = workerId,
                reason = FailureReason.WORKER_CHANGED,
                message = "'${instance.effectiveDisplayName}' has no loaded worker type, so its previous items cannot be compared against what it would do now.",
            )
        // A type that has no schema gets the same WORKER_CHANGED reason and message as a type that
        // is missing.
        val schema = workerType.schema
            ?: return retryFailure(
                runId = runName,
                workerId = workerId,
                reason = FailureReason.WORKER_CHANGED,
                message = "'${instance.effectiveDisplayName}' has no loaded worker type, so its previous items cannot be compared against what it would do now.",
            )
        val itemization = instance.config.itemization
        // The iterated port counts only when the worker is per item, so a worker that is not per
        // item and a per-item worker with no port id both end in NOT_ITEMIZED.
        val iteratedPortId = if (itemization.isPerItem) itemization.iteratedInputPortId else null
        if (iteratedPortId == null) {
            return retryFailure(
                runId = runName,
                workerId = workerId,
                reason = FailureReason.NOT_ITEMIZED,
                message = "'${instance.effectiveDisplayName}' is not set to run per item any more.",
            )
        }

        // getOrNull turns a failed read into null, so a read error is reported the same way as a
        // missing manifest.
        val manifest = runStore.readManifest(runFolder).getOrNull()
            ?: return retryFailure(
                runId = runName,
                workerId = workerId,
                reason = FailureReason.NOT_ITEMIZED,
                message = "Run '${runFolder.name}' has no manifest to retry from.",
            )
        val itemStore = WorkerItemStore(runFolder, workerId)
        // These item states become the runStates that RetryPlanner uses to split items into
        // reusable and retried.
        val summary = itemStore.loadSummary(interruptRunning = true)
        val inputResolution = inputResolver.resolveItemizedInputs(
            instance = instance,
            workflow = workflow,
            schema = schema,
            userBaseDir = baseDir,
            runFolder = runFolder,
            iteratedInputPortId = iteratedPortId,
        )
        // Any resolution issue aborts the retry as ITEM_SET_CHANGED; all issue messages are joined
        // with spaces into one detail.
        if (inputResolution.issues.isNotEmpty()) {
            return retryFailure(
                runId = runName,
                workerId = workerId,
                reason = FailureReason.ITEM_SET_CHANGED,
                message = inputResolution.issues.joinToString(" ") { it.message },
            )
        }
        val runWorkingDirectory = WorkflowRunStore2(baseDir).resolveOutputFolder(runFolder, instance)
        val runPlan = RetryPlanner.planRetry(
            instance = instance,
            runManifest = manifest,
            plan = itemStore.loadPlan(),
            runStates = summary.items,
            resolution = inputResolution,
            fingerprints = RedrivePlanFingerprints.computeFingerprints(
                originalWorker = instance,
                itemization = inputResolution,
                inputDir = runFolder,
                outputDir = baseDir,
            ),
            outputRoot = runFolder,
            inputRoot = baseDir,
            workerRoot = runWorkingDirectory,
            itemStore = itemStore,
            schema = schema,
            builder = OutputManifestBuilder(runFolder),
        )
        // A plan that cannot be retried passes on RetryPlanner's own blockers as the failure list,
        // not a single detail.
        if (!runPlan.isRetryable) {
            return ItemizationPlan.RetryFailure(
                runId = runName,
                workerId = workerId,
                failures = runPlan.blockers,
            )
        }

        val options = ItemizationOptions(
            sourceRunId = manifest.runId,
            sourceFolder = runFolder,
            priorStates = runPlan.reusableItems.associateBy { it.itemId },
            priorOrigins = manifest.outputManifests
                .asSequence()
                .filter { it.workerId == instance.id }
                .flatMap { it.outputsByPort.values.asSequence() }
                .flatMap { it.artifacts.asSequence() }
                .mapNotNull { artifact -> artifact.itemId?.let { it to artifact.id } }
                .groupBy({ it.first }, { it.second }),
            attemptCounts = runPlan.retryItems.associate { it.itemId to it.attempts + 1 },
        )

        // Each note is added on its own condition, so the list may hold zero, one or two notes.
        val policyNote = buildList {
            if (schema.metadata.usesDatastore) {
                add("This worker writes Project DB. A retried item's previous attempt may already have committed writes, and a retry does not roll them back — the worker needs to be idempotent for the result to be correct.")
            }
            if (runPlan.retryItems.any { it.status == com.quameren.desktop.domain.models.builder.WorkerItemStatus.FAILED }) {
                add("A failed item may already have called an external API before it failed. Quillon cannot make that exactly-once; context.item.executionKey is what a worker should use as the provider's idempotency key.")
            }
        }

        return ItemizationPlan.ItemRetryRequest(
            worker = instance,
            manifest = manifest,
            options = options,
            itemsToRunCount = runPlan.retryItems.size,
            retainedItemsCount = runPlan.reusableItems.size,
            policyNote = policyNote,
        )
    }

    /**
     * Wraps one reason and message into a RetryFailure that carries a single failure detail.
     */
    private fun retryFailure(
        runId: String,
        workerId: String,
        reason: FailureReason,
        message: String,
    ) = ItemizationPlan.RetryFailure(
        runId = runId,
        workerId = workerId,
        failures = listOf(
            FailureDetail(
                reason = reason,
                message = message,
            ),
        ),
    )
}
