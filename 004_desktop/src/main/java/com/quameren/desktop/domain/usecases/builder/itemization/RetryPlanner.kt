/*
 * Decides whether a per-item run of one worker can be retried by rerunning only its retryable
 * items while carrying over the outputs of reusable ones. It compares the item plan recorded for
 * the source run against current fingerprints, the items resolved now, input file digests and each
 * reusable item's output folder. Each mismatch becomes a FailureDetail blocker. A present plan
 * yields a result holding the reusable and retryable states together with every blocker found, and
 * only a missing plan stops early.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.OutputPortArtifactManifest
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerItemPlan
import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.ItemizationResolution
import com.quameren.desktop.domain.usecases.builder.OutputManifestBuilder
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

import java.io.File

internal object RetryPlanner {
    fun planRetry(
        instance: WorkerInstance,
        runManifest: WorkflowRunManifest,
        plan: WorkerItemPlan?,
        runStates: List<WorkerItemRunState>,
        resolution: ItemizationResolution,
        fingerprints: RedrivePlanFingerprints,
        outputRoot: File,
        inputRoot: File,
        workerRoot: File,
        itemStore: WorkerItemStore,
        schema: WorkerPluginSchema,
        builder: OutputManifestBuilder
    ): ItemizationRetryPlan {
        // Without an item plan there is nothing to compare, so the result holds only the
        // NOT_ITEMIZED blocker and no item states.
        if (plan == null) {
            return ItemizationRetryPlan(
                sourceRunId = runManifest.runId,
                workerId = instance.id,
                blockers = listOf(
                    FailureDetail(
                        reason = FailureReason.NOT_ITEMIZED,
                        message = "'${instance.effectiveDisplayName}' did not run per item in ${runManifest.runId}, so there are no items to retry."
                    )
                )
            )
        }

        // Sorting by displayKey keeps both lists, and the sample keys quoted in blocker messages,
        // in a stable order.
        val retryable = runStates.filter { it.status.isRetryable }.sortedBy { it.displayKey }
        val reusable = runStates.filter { it.status.isReusable }.sortedBy { it.displayKey }
        // Checks never return early; each failing check adds its own detail, so the caller sees
        // every reason at once.
        val issues = buildList {
            if (retryable.isEmpty()) {
                add(FailureDetail(
                    reason = FailureReason.NOTHING_TO_RETRY,
                    message = "Every item in ${runManifest.runId} finished successfully — there is nothing to retry."
                ))
            }
            if (plan.workerFingerprint != fingerprints.workerFingerprint) {
                add(FailureDetail(
                    reason = FailureReason.WORKER_CHANGED,
                    message = "'${instance.effectiveDisplayName}' has changed since ${runManifest.runId} — its version, parameters, or fan-out settings " +
                        "are different. Reusing the old items' outputs would mix results from two different workers. Run all items instead."
                ))
            }
            if (plan.broadcastInputFingerprint != fingerprints.broadcastInputFingerprint) {
                add(FailureDetail(
                    reason = FailureReason.BROADCAST_INPUTS_CHANGED,
                    message = "The inputs shared by every item have changed since ${runManifest.runId}. The retried items would run against different side inputs than the ones being reused."
                ))
            }

            // Items are rebuilt from the current resolution and keyed by id so they can be
            // compared with the plan by set difference. For example, plan ids {a,b,c} against
            // current {b,c,d} give gone {a} and added {d}, and the message reads "1 gone, 1 new".
            val currentArtifacts = ArtifactItemizer.buildItems(resolution.items, outputRoot, inputRoot)
                .associateBy { it.id }
            val planned = plan.items.associateBy { it.itemId }
            val gone = planned.keys - currentArtifacts.keys
            val added = currentArtifacts.keys - planned.keys
            if (gone.isNotEmpty() || added.isNotEmpty()) {
                val description = buildString {
                    append("The items resolve differently now than in ${runManifest.runId}: ")
                    if (gone.isNotEmpty()) append("${gone.size} gone")
                    if (gone.isNotEmpty() && added.isNotEmpty()) append(", ")
                    if (added.isNotEmpty()) append("${added.size} new")
                    append(". Run all items instead.")
                }
                // Gone items are named by their planned displayKey and added ones by their current
                // label, capped at five keys in total.
                add(FailureDetail(
                    reason = FailureReason.ITEM_SET_CHANGED,
                    message = description,
                    itemKeys = (gone.mapNotNull { planned[it]?.displayKey } +
                        added.mapNotNull { currentArtifacts[it]?.label }).take(5)
                ))
            }

            // Only items that still resolve to an artifact are checked. An item with no recorded
            // input fingerprint counts as changed only when it is reusable. Otherwise the file
            // digest is recomputed and compared with the recorded one.
            val contentChanged = runStates.filter { state ->
                val artifact = currentArtifacts[state.itemId]?.artifact ?: return@filter false
                val recorded = state.inputFingerprint ?: return@filter state.status.isReusable
                ArtifactItemizer.computeFileDigest(artifact.asFile()) != recorded
            }
            if (contentChanged.isNotEmpty()) {
                add(FailureDetail(
                    reason = FailureReason.ITEM_CONTENT_CHANGED,
                    message = "${contentChanged.size} item(s) from ${runManifest.runId} have changed on disk since. " +
                        "Retrying or reusing them would mix two different input snapshots.",
                    itemKeys = contentChanged.map { it.displayKey }.take(5)
                ))
            }

            // Maps each itemId to the artifact ids this worker's manifests recorded across all
            // ports. The hasItemId filter runs before the non-null assertion in groupBy.
            val outputIds = runManifest.outputManifests.asSequence()
                .filter { matchesWorker(it, instance) }
                .flatMap { manifest -> outputEntries(manifest) }
                .flatMap { entry -> portArtifacts(entry) }
                .filter { hasItemId(it) }
                .groupBy({ it.itemId!! }, { it.id })

            // A reusable item's folder is its recorded outputFolder under outputRoot, or else its
            // item-store directory. The canonical-path test flags a folder that resolves outside
            // outputRoot, such as an outputFolder of "../x". The item is also invalid if the
            // folder is not a directory, if it recorded outputs whose ids are absent from the
            // manifest, or if rebuilding its output manifest reports issues.
            val invalid = reusable.filter { state ->
                val folder = state.outputFolder?.let { File(outputRoot, it) } ?: itemStore.itemDir(workerRoot, state.folderName)
                // Recorded outputs whose artifact ids no longer appear in the run manifest
                val identityLost = state.outputArtifactCount > 0 && outputIds[state.itemId].isNullOrEmpty()
                !folder.canonicalFile.toPath().startsWith(outputRoot.canonicalFile.toPath()) ||
                    !folder.isDirectory ||
                    identityLost ||
                    !builder.buildOutputManifest(instance, schema, folder).hasNoIssues
            }
            // Invalid items are excluded first, so each item is reported under one reason only. An
            // item is stale when it has no recorded output fingerprint or when the folder digest
            // differs. A null digest therefore also counts as stale whenever a fingerprint was
            // recorded.
            val stale = (reusable - invalid.toSet()).filter { state ->
                val folder = state.outputFolder?.let { File(outputRoot, it) } ?: itemStore.itemDir(workerRoot, state.folderName)
                state.outputFingerprint == null ||
                    ArtifactItemizer.digestDirectoryOrNull(folder) != state.outputFingerprint
            }
            if (stale.isNotEmpty()) {
                add(FailureDetail(
                    reason = FailureReason.REUSABLE_OUTPUT_CHANGED,
                    message = "${stale.size} successful item(s) from ${runManifest.runId} no longer match the results " +
                        "that run recorded. Carrying them over would report edited files as that run's output. Run all items instead.",
                    itemKeys = stale.map { it.displayKey }.take(5)
                ))
            }
            // The detail counts invalid items even if no stale ones exist. Both details list at
            // most five display keys.
            if (invalid.isNotEmpty()) {
                add(FailureDetail(
                    reason = FailureReason.REUSABLE_OUTPUT_MISSING,
                    message = "${invalid.size} successful item(s) from ${runManifest.runId} no longer have valid, self-contained outputs to reuse. " +
                        "The run may have been cleaned up or edited. Run all items instead.",
                    itemKeys = invalid.map { it.displayKey }.take(5)
                ))
            }
        }

        // Blockers travel with the plan rather than replacing it, so callers must check issues
        // before reusing any outputs.
        return ItemizationRetryPlan(runManifest.runId, instance.id, reusable, retryable, issues)
    }

    /**
     * Worker match is by id alone; the next two helpers flatten a manifest into its ports and then
     * into their artifacts.
     */
    private fun matchesWorker(manifest: WorkerOutputManifest, instance: WorkerInstance): Boolean {
        return manifest.workerId == instance.id
    }

    private fun outputEntries(manifest: WorkerOutputManifest): Sequence<OutputPortArtifactManifest> {
        return manifest.outputsByPort.values.asSequence()
    }

    private fun portArtifacts(manifest: OutputPortArtifactManifest): Sequence<OutputArtifactEntry> {
        return manifest.artifacts.asSequence()
    }

    /**
     * Artifacts without an itemId cannot be tied to an item, so they are left out of the id map.
     */
    private fun hasItemId(entry: OutputArtifactEntry): Boolean {
        return entry.itemId != null
    }
}
