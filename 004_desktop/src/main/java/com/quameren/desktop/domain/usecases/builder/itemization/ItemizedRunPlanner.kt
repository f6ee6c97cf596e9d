/*
 * Builds a pre-run plan for each worker whose itemization policy is per-item, giving one
 * WorkerItemPlan per worker with its item count, estimated byte volume and operator warnings.
 * planItemizations keeps only per-item workers and passes each one to planWorker. planWorker looks
 * up the worker type and schema in the registry, then resolves the iterated input through an
 * InputResolver made by the resolver factory. By default that resolver keeps the pinned artifacts
 * whose run, worker, output port and manifest ids all match a stored reference. The count, volume
 * and certainty then feed both the warning list and the plan. Between calls the class holds only
 * the injected registry and factory.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.InputResolver
import com.quameren.workerplugin.sdk.domain.InputBinding
import java.io.File

/**
 * Pre-flight planning for per-item workers: how many invocations each will make, how much volume they will consume, and
 * what warnings the operator should see.
 */
public class ItemizedRunPlanner(
    private val workerRegistry: WorkerTypeRegistry,
    private val resolverFactory: (artifacts: List<PinnedArtifact>) -> InputResolver = { artifacts ->
        InputResolver(
            pinnedArtifactLookup = { stored ->
                artifacts.filter { artifact ->
                    stored.any { ref ->
                        ref.runId == artifact.runId &&
                            ref.workerId == artifact.workerId &&
                            ref.outputPortId == artifact.outputPortId &&
                            ref.artifactManifestId == artifact.artifactManifestId
                    }
                }
            },
        )
    },
) {
    // Workers whose plan cannot be built return null and are silently dropped, so the result can
    // be shorter than the per-item worker list; the surviving plans keep the workflow's worker
    // order.
    public fun planItemizations(
        workflow: Workflow,
        inputDir: File,
        outputDir: File,
        pinnedArtifacts: List<PinnedArtifact>,
    ): List<WorkerItemPlan> =
        workflow.workers
            .filter { worker -> worker.config.itemization.isPerItem }
            .mapNotNull { worker -> planWorker(worker, workflow, inputDir, outputDir, pinnedArtifacts) }

    private fun planWorker(
        worker: WorkerInstance,
        workflow: Workflow,
        inputDir: File,
        outputDir: File,
        pinnedArtifacts: List<PinnedArtifact>,
    ): WorkerItemPlan? {
        val policy = worker.config.itemization
        // Each early null here covers a missing iterated port id, unknown worker type, type
        // without schema, or a port id absent from the schema's effective input ports.
        val portId = policy.iteratedInputPortId ?: return null
        val workerType = workerRegistry.find(worker.workerTypeId) ?: return null
        val schema = workerType.schema ?: return null
        val port = schema.effectiveInputPorts().firstOrNull { it.id == portId } ?: return null

        // Wiring is checked separately from resolution, so an upstream feed makes the count
        // uncertain even when resolution found items.
        val upstreamWired = isInputWired(workflow, worker.id, portId)
        // A new resolver is built for each worker from the same pinned artifact list.
        val resolvedArtifacts =
            resolverFactory(pinnedArtifacts)
                .resolveItemizedInputs(worker, workflow, schema, inputDir, outputDir, portId)
                .items
        val resolvedCount = resolvedArtifacts.size

        val certainty =
            if (upstreamWired) ItemKnowledge.UNKNOWN_UNTIL_RUN else ItemKnowledge.KNOWN
        // When the input is wired upstream, resolvedCount is discarded and itemCount is null,
        // which switches off the limit, high-count and volume checks below.
        val itemCount = resolvedCount.takeIf { certainty == ItemKnowledge.KNOWN }
        // Example: maxItems 1000 with 1200 resolved items gives overLimit true, so volumeBytes
        // stays null and no file sizes are measured.
        val overLimit = itemCount != null && itemCount > policy.maxItems
        val volumeBytes =
            if (itemCount != null && !overLimit) {
                // Sums measureSize over every resolved artifact file; this only runs for a known
                // count within the limit.
                resolvedArtifacts.sumOf { artifact ->
                    measureSize(artifact.asFile())
                }
            } else {
                null
            }

        val warnings = buildList {
            // Same test as overLimit, so this message appears exactly when exceedsBatchLimit is
            // true.
            if (itemCount != null && itemCount > policy.maxItems) {
                add(
                    "This worker would run at least ${formatCount(itemCount)} times, over its limit of " +
                        "${formatCount(policy.maxItems)}. The run will be blocked before anything executes.",
                )
            }
            // The comparison is strict: 500 items produces no notice, 501 does.
            if (itemCount != null && itemCount > PER_ITEM_NOTICE_THRESHOLD) {
                add(
                    "${formatCount(itemCount)} invocations of '${worker.effectiveDisplayName}'. " +
                        "Every external call, model request, and side effect this worker makes happens " +
                        "${formatCount(itemCount)} times.",
                )
            }
            if (certainty == ItemKnowledge.UNKNOWN_UNTIL_RUN) {
                add(
                    "The item count is known only at run time — it comes from an upstream worker. " +
                        "\"Max items\" (${formatCount(policy.maxItems)}) is what bounds it.",
                )
            }
            if (schema.metadata.usesDatastore) {
                add(
                    "This worker writes Project DB. Item failures do not roll those writes back, so its " +
                        "operations should be idempotent.",
                )
            }
            // Fires only when more than one item runs at once and the start interval is exactly
            // zero.
            if (policy.concurrency > 1 && policy.minimumStartIntervalMs == 0L) {
                add(
                    "${policy.concurrency} items run at once with no minimum start interval. If this worker " +
                        "calls a rate-limited provider, set \"Start no faster than\" from the provider's documented limit.",
                )
            }
            // At most one volume message is added, and it is always the last warning.
            volumeWarning(inputDir, itemCount, volumeBytes)?.let(::add)
        }

        // The port name falls back to its id when the label is blank; highInvocationCount repeats
        // the notice threshold test.
        return WorkerItemPlan(
            workerId = worker.id,
            workerName = worker.effectiveDisplayName,
            iteratedInputPortId = portId,
            iteratedInputPortName = port.label.ifBlank { port.id },
            itemCountCertainty = certainty,
            itemCount = itemCount,
            exceedsBatchLimit = overLimit,
            estimatedVolumeBytes = volumeBytes,
            concurrency = policy.concurrency,
            minimumStartIntervalMs = policy.minimumStartIntervalMs,
            failurePolicy = policy.onItemFailure,
            maxItems = policy.maxItems,
            overallTimeoutSeconds = policy.overallTimeoutSeconds,
            highInvocationCount = itemCount != null && itemCount > PER_ITEM_NOTICE_THRESHOLD,
            warnings = warnings,
        )
    }

    /** The iterated input's count is only known at run time when an upstream worker feeds it. */
    private fun isInputWired(workflow: Workflow, workerId: String, portId: String): Boolean =
        workflow.effectiveConnections().any { edge ->
            edge.toWorkerId == workerId && edge.toInputPortId == portId
        } ||
            workflow.inputBindings.any { entry ->
                entry.workerId == workerId &&
                    entry.inputPortId == portId &&
                    hasUpstreamRefs(entry.binding)
            }

    // Only WorkerOutputs with refs and Mixed with worker outputs count as upstream; every other
    // binding kind reads as unwired.
    private fun hasUpstreamRefs(binding: InputBinding): Boolean =
        when (binding) {
            is InputBinding.WorkerOutputs -> binding.refs.isNotEmpty()
            is InputBinding.Mixed -> binding.workerOutputs.isNotEmpty()
            else -> false
        }

    private fun volumeWarning(
        inputDir: File,
        itemCount: Int?,
        volumeBytes: Long?,
    ): String? {
        // Unknown or zero item counts produce no volume message.
        if (itemCount == null || itemCount <= 0) return null
        // A failure reading free space becomes 0, and the next line then suppresses the warning.
        val usableBytes = runCatching { inputDir.usableSpace }.getOrDefault(0L)
        if (usableBytes <= 0L) return null
        // A null volume is read as zero bytes, so only the item-count branch below can fire.
        val inputBytes = volumeBytes ?: 0L
        return when {
            // Example: 30 GB of inputs on a volume with 50 GB free gives 60 > 50, so the space
            // message is chosen over the item-count one.
            inputBytes > 0L && inputBytes * 2 > usableBytes ->
                "The iterated inputs are ${formatBytes(inputBytes)} and this volume has " +
                    "${formatBytes(usableBytes)} free. Item outputs are written alongside them."
            // Reached only when the space test fails, at 2,000 items or more.
            itemCount >= VOLUME_NOTICE_ITEM_COUNT ->
                "${formatCount(itemCount)} item folders will be created under this run. Very large " +
                    "runs are slow to browse and can pressure filesystem inode limits."
            else -> null
        }
    }

    private companion object {
        const val PER_ITEM_NOTICE_THRESHOLD: Int = 500
        const val VOLUME_NOTICE_ITEM_COUNT: Int = 2_000
    }
}
