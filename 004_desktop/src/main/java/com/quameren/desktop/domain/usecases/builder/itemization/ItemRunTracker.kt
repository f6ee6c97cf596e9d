/*
 * Tracks the progress of one worker's batch of artifacts, item by item, and keeps live counts of
 * how many items are in each status. Every state change goes through updateItem. It swaps the
 * item's state under a mutex and moves one count from the old status to the new one. It then
 * passes the counts to onCounts and saves a summary when the store reports a snapshot is due. The
 * methods move items from pending through fingerprinting and running to a finished status, but no
 * order is enforced. processItems closes out items that never got past fingerprinting, and
 * summarize returns a locked snapshot.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.ReusedItemOrigin
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerItemStatus
import com.quameren.desktop.domain.models.builder.WorkerItemSummary
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ItemRunTracker(
    items: List<ArtifactRef>,
    private val workerId: String,
    private val store: WorkerItemStore,
    private val pollIntervalMs: Long,
    private val onCounts: (WorkerItemCounts) -> Unit
) {
    /**
     * Guards itemStates and statusCounts. This kotlinx Mutex is not reentrant, so code that holds
     * it must not call summarize or any other method that locks.
     */
    private val stateMutex = Mutex()
    /**
     * Holds one state per input item, each starting as PENDING. Slots are replaced with new states
     * but never added or removed, so the array size stays the item total.
     */
    private val itemStates = items.map { item ->
        WorkerItemRunState(
            index = item.index,
            itemId = item.id,
            sourceKey = item.sourceKey,
            displayKey = item.label,
            folderName = item.relativePath,
            status = WorkerItemStatus.PENDING,
            sourcePath = item.artifact.path
        )
    }.toTypedArray()
    /**
     * Holds one counter per status ordinal. It starts with every item pending, and updateItem
     * keeps the sum equal to itemStates.size. It must be declared after itemStates and before
     * latestCounts, because property initializers run in order and countStatuses reads both.
     */
    private val statusCounts = IntArray(WorkerItemStatus.entries.size).apply {
        this[WorkerItemStatus.PENDING.ordinal] = itemStates.size
    }
    /**
     * Rewritten on every update while the lock is held. Being volatile, a thread reading it
     * without the lock sees the last written counts.
     */
    @Volatile
    private var latestCounts = countStatuses()

    /**
     * Maps an item id to its array slot. If ids repeat, associate keeps the last index, so only
     * the later item is ever updated. An unknown id makes updateItem return without doing
     * anything.
     */
    private val indexById = items.withIndex().associate { it.value.id to it.index }

    suspend fun beginFingerprinting(item: ArtifactRef) {
        updateItem(item.id) { state ->
            state.toFingerprinting()
        }
    }

    /**
     * relativePath is stored as outputFolder and inputDigest as inputFingerprint. The start time
     * comes from the clock inside toRunning, not from the caller.
     */
    suspend fun markRunning(item: ArtifactRef, relativePath: String, inputDigest: String, executionKey: String) {
        updateItem(item.id) { state ->
            state.toRunning(relativePath, inputDigest, executionKey)
        }
    }

    suspend fun recordOutcome(
        item: ArtifactRef,
        status: WorkerItemStatus,
        start: Long,
        end: Long,
        relPath: String?,
        artifactCount: Int,
        category: String?,
        message: String?,
        reusedFrom: ReusedItemOrigin? = null,
        attempts: Int? = null,
        outputFingerprint: String? = null
    ) {
        // category is stored as errorCode and message as error.
        updateItem(item.id) { state ->
            state.toFinished(
                startedAt = start,
                finishedAt = end,
                status = status,
                outputPath = relPath,
                artifactCount = artifactCount,
                errorCode = category,
                errorMessage = message,
                reusedFrom = reusedFrom,
                attempts = attempts,
                outputFingerprint = outputFingerprint
            )
        }
    }

    /**
     * Ends the batch: items that never started are recorded as not run, and the final summary is
     * saved and returned, carrying any error met while finalizing.
     */
    suspend fun finish(): WorkerItemSummary = coroutineScope {
        ItemSummaryFinalizer(Ref.ObjectRef(), this@ItemRunTracker, store).runSuspend(this)
    }

    suspend fun processItems(store: WorkerItemStore) {
        // Filters a copy of the states under the lock. Each item then takes the lock again on its
        // own, so other updates can land between the filter and the change to NOT_RUN.
        val pending = stateMutex.withLock {
            itemStates.filter { it.status == WorkerItemStatus.PENDING || it.status == WorkerItemStatus.FINGERPRINTING }
        }
        pending.forEach { item ->
            updateItem(item.itemId) { state ->
                state.toNotRun()
            }
            // The event is appended after the state change. Its attempt value comes from the
            // earlier copy, which matches because toNotRun leaves attempts untouched. This uses
            // the store passed as a parameter, not the one given to the constructor.
            store.appendEvent(item.index, item.itemId, WorkerItemEventType.NOT_RUN, attempt = item.attempts)
        }
    }

    suspend fun summarize(): WorkerItemSummary {
        return stateMutex.withLock {
            // Counts and items are read in the same locked section, so the summary's counts always
            // match its item list.
            WorkerItemSummary(
                workerId = workerId,
                updatedAt = System.currentTimeMillis(),
                counts = countStatuses(),
                items = itemStates.toList()
            )
        }
    }

    private suspend fun updateItem(itemId: String, transform: (WorkerItemRunState) -> WorkerItemRunState) {
        val idx = indexById[itemId] ?: return
        // Only the swap and the count move happen under the lock. The listener and the snapshot
        // run after it is released, because summarize takes this same mutex.
        val counts = stateMutex.withLock {
            val state = itemStates[idx]
            val updated = transform(state)
            itemStates[idx] = updated
            // Moves one count from the old bucket to the new one. For three pending items, a
            // change from PENDING to RUNNING leaves pending 2 and running 1. A change to the same
            // status leaves the counts unchanged.
            statusCounts[state.status.ordinal]--
            statusCounts[updated.status.ordinal]++
            val counts = countStatuses()
            latestCounts = counts
            counts
        }
        // Listener and snapshot failures must not break the run.
        runCatching { onCounts(counts) }
        // Builds the summary only when the store reports a snapshot is due.
        if (!store.isSnapshotDue(pollIntervalMs)) return
        runCatching {
            val summary = summarize()
            store.saveSummaryIfDue(summary, pollIntervalMs)
        }
    }

    /**
     * Reads statusCounts without locking, so callers must hold stateMutex, except during
     * construction.
     */
    private fun countStatuses(): WorkerItemCounts {
        return WorkerItemCounts(
            total = itemStates.size,
            pending = statusCounts[WorkerItemStatus.PENDING.ordinal],
            fingerprinting = statusCounts[WorkerItemStatus.FINGERPRINTING.ordinal],
            running = statusCounts[WorkerItemStatus.RUNNING.ordinal],
            succeeded = statusCounts[WorkerItemStatus.SUCCEEDED.ordinal],
            failed = statusCounts[WorkerItemStatus.FAILED.ordinal],
            cancelled = statusCounts[WorkerItemStatus.CANCELLED.ordinal],
            notRun = statusCounts[WorkerItemStatus.NOT_RUN.ordinal],
            interrupted = statusCounts[WorkerItemStatus.INTERRUPTED.ordinal],
            reused = statusCounts[WorkerItemStatus.REUSED.ordinal]
        )
    }

    companion object {
        private fun WorkerItemRunState.toFingerprinting(): WorkerItemRunState {
            return copy(status = WorkerItemStatus.FINGERPRINTING)
        }

        private fun WorkerItemRunState.toRunning(
            outputFolder: String,
            inputFingerprint: String,
            executionKey: String,
        ): WorkerItemRunState {
            // Overwrites any earlier startedAt with the current time.
            return copy(
                status = WorkerItemStatus.RUNNING,
                outputFolder = outputFolder,
                inputFingerprint = inputFingerprint,
                executionKey = executionKey,
                startedAt = System.currentTimeMillis()
            )
        }

        private fun WorkerItemRunState.toFinished(
            startedAt: Long,
            finishedAt: Long,
            status: WorkerItemStatus,
            outputPath: String?,
            artifactCount: Int,
            errorCode: String?,
            errorMessage: String?,
            reusedFrom: ReusedItemOrigin?,
            attempts: Int?,
            outputFingerprint: String?
        ): WorkerItemRunState {
            // The stored start keeps the time set by toRunning when one exists, but durationMs
            // uses the passed start. For example, start 1000 and end 1600 give a duration of 600,
            // whatever startedAt holds.
            val resolvedStart = this.startedAt ?: startedAt
            val duration = finishedAt - startedAt
            // A null keeps the earlier reuse origin, attempts and output folder. The error fields
            // and the output fingerprint are replaced even with null.
            val resolvedReuse = reusedFrom ?: this.reusedFrom
            val resolvedAttempts = attempts ?: this.attempts
            return copy(
                status = status,
                startedAt = resolvedStart,
                completedAt = finishedAt,
                durationMs = duration,
                outputFolder = outputPath ?: this.outputFolder,
                outputArtifactCount = artifactCount,
                outputFingerprint = outputFingerprint,
                errorCode = errorCode,
                error = errorMessage,
                attempts = resolvedAttempts,
                reusedFrom = resolvedReuse
            )
        }

        /**
         * Sets completedAt, but leaves startedAt and durationMs as they were.
         */
        private fun WorkerItemRunState.toNotRun(): WorkerItemRunState {
            return copy(
                status = WorkerItemStatus.NOT_RUN,
                completedAt = System.currentTimeMillis()
            )
        }
    }
}
