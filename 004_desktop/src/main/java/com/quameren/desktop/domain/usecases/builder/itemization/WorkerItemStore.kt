package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.ReusedItemOrigin
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.WorkerItemPlan
import com.quameren.desktop.domain.models.builder.WorkerItemRunState
import com.quameren.desktop.domain.models.builder.WorkerItemStatus
import com.quameren.desktop.domain.models.builder.WorkerItemSummary
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * File-backed store for one worker's per-item state.
 *
 * All run-state lives inside the control folder at
 * `.ipek/workers/<workerId>/`:
 *  - `items-plan.json`     — the [WorkerItemPlan]
 *  - `item-events.jsonl`   — append-only [WorkerItemEvent] log (the source of truth)
 *  - `items-summary.json`  — disposable [WorkerItemSummary] snapshot
 *
 * Events are appended as one serialized JSON object + a newline.
 */
class WorkerItemStore(
    private val rootDir: File,
    private val workerId: String,
    private val json: Json = defaultJson,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Serializes the seq allocation + JSONL append so concurrent appends never emit the
    // same `seq`; seq stays monotonic per store.
    private val eventMutex = Mutex()

    // Serializes snapshot-file writes (`saveSummary` / `saveSummaryIfDue`) so two writers
    // never race on the same target; lastSummaryWriteMillis is written only inside it.
    private val summaryMutex = Mutex()

    // Seq cursor — seeded lazily from the on-disk log on the first append of this instance.
    private var seqInitialized = false
    private var nextSeq = 0L

    // Last summary write time — backs the throttle for the periodic snapshot flushes.
    private var lastSummaryWriteMillis = 0L

    /** The item plan file path. */
    fun planFile(): File = File(workerDir(), PLAN_FILE)

    /** The event log file path. */
    fun eventsFile(): File = File(workerDir(), EVENTS_FILE)

    /** The summary snapshot file path. */
    fun summaryFile(): File = File(workerDir(), SUMMARY_FILE)

    // ------------------------------------------------------------------
    // Plan
    // ------------------------------------------------------------------

    /** Atomically replaces the item plan for this worker. */
    fun savePlan(plan: WorkerItemPlan) {
        // The directory must exist first, because writeAtomically creates its temp file beside the
        // target.
        workerDir().mkdirs()
        writeAtomically(planFile(), json.encodeToString(WorkerItemPlan.serializer(), plan))
    }

    /** Loads the item plan, or null when it is missing or unreadable. */
    fun loadPlan(): WorkerItemPlan? {
        if (!planFile().isFile) return null
        return runCatching {
            json.decodeFromString(WorkerItemPlan.serializer(), planFile().readText())
        }.getOrNull()
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------

    /**
     * Appends one event to the JSONL log and returns it.
     *
     * The event gets the next monotonic `seq` of the file; callers only supply content.
     * Seq allocation and the append run as one critical section under [eventMutex].
     * The failure message is truncated to [DETAIL_CAP] characters. A failed append propagates to the caller.
     */
    @Suppress("LongParameterList")
    suspend fun appendEvent(
        index: Int,
        itemId: String,
        type: WorkerItemEventType,
        inputDigest: String? = null,
        executionKey: String? = null,
        relativePath: String? = null,
        artifactCount: Int? = null,
        outputDigest: String? = null,
        durationMs: Long? = null,
        failureCategory: String? = null,
        failureMessage: String? = null,
        attempt: Int = 1,
        reusedFrom: ReusedItemOrigin? = null,
    ): WorkerItemEvent = eventMutex.withLock {
        // Lazy one-time seed from the on-disk log so a restarted worker never reuses a seq.
        if (!seqInitialized) {
            // Seed from the highest seq on disk plus one, so a log holding seqs 0..4 yields 5 and
            // an empty or missing log yields 0. Only records parsed before the first corrupt line
            // are counted.
            nextSeq = maxOf(nextSeq, readEvents().events.maxOfOrNull { it.seq + 1 } ?: 0L)
            seqInitialized = true
        }
        val seq = nextSeq
        // The seq is consumed before the append. If the write throws, that number is never handed
        // out again, so the log can have gaps.
        nextSeq += 1
        val event = WorkerItemEvent(
            seq = seq,
            at = clock(),
            index = index,
            itemId = itemId,
            type = type,
            inputFingerprint = inputDigest,
            executionKey = executionKey,
            outputFolder = relativePath,
            outputArtifactCount = artifactCount,
            outputFingerprint = outputDigest,
            durationMs = durationMs,
            errorCode = failureCategory,
            error = failureMessage?.take(DETAIL_CAP),
            attempt = attempt,
            reusedFrom = reusedFrom,
        )
        workerDir().mkdirs()
        // Each event is one line terminated by a newline, which is what readEvents splits on.
        eventsFile().appendText(json.encodeToString(WorkerItemEvent.serializer(), event) + "\n")
        event
    }

    /**
     * Reads the whole event log in file order. Returns an empty log when the file does not
     * exist, or whatever valid records were parsed before a corrupt line (flagged in
     * [WorkerItemEventLog.truncated]) so callers can still build a partial summary.
     */
    fun readEvents(): WorkerItemEventLog {
        if (!eventsFile().isFile) return WorkerItemEventLog()
        val events = mutableListOf<WorkerItemEvent>()
        var partial = false
        eventsFile().forEachLine { line ->
            if (partial) return@forEachLine
            if (line.isBlank()) return@forEachLine
            val parsed = runCatching {
                json.decodeFromString(WorkerItemEvent.serializer(), line)
            }.getOrNull()
            if (parsed == null) partial = true else events.add(parsed)
        }
        return WorkerItemEventLog(events = events, truncated = partial)
    }

    // ------------------------------------------------------------------
    // Summary reduction
    // ------------------------------------------------------------------

    /**
     * Builds the `items-summary.json` payload from the [WorkerItemPlan] + the
     * append-only event log.
     *
     *  - Reduction is deterministic: events are applied in a fixed sorted order.
     *  - Events for items that are not in the plan are ignored.
     *  - `interruptRunning`: when true, any item still running is reported INTERRUPTED.
     */
    fun buildSummary(interruptRunning: Boolean = false): WorkerItemSummary {
        // A missing or unparseable plan gives a summary with no items rather than an error.
        val plan = loadPlan()
            ?: return WorkerItemSummary(workerId = workerId, updatedAt = clock())

        val states = linkedMapOf<String, WorkerItemRunState>()
        // A plan listing the same itemId twice keeps only the later entry's initial state.
        plan.items.forEach { entry ->
            states[entry.itemId] = WorkerItemRunState(
                index = entry.index,
                itemId = entry.itemId,
                sourceKey = entry.sourceKey,
                displayKey = entry.displayKey,
                folderName = entry.folderName,
                status = WorkerItemStatus.PENDING,
                sourcePath = entry.sourcePath,
            )
        }

        val log = readEvents()
        log.events
            .sortedBy { it.seq }
            .forEach { event ->
                val current = states[event.itemId] ?: return@forEach
                states[event.itemId] = reduce(current, event)
            }

        val ordered = states.values
            .map { item ->
                if (interruptRunning && isInFlight(item.status)) {
                    item.copy(status = WorkerItemStatus.INTERRUPTED)
                } else {
                    item
                }
            }
            .sortedWith(compareBy({ it.folderName }, { it.index }))

        return WorkerItemSummary(
            workerId = workerId,
            updatedAt = clock(),
            counts = WorkerItemCounts.countByStatus(ordered),
            items = ordered,
        )
    }

    /**
     * Loads the persisted snapshot when one is readable and `interruptRunning` is false,
     * else rebuilds from plan+log.
     */
    fun loadSummary(interruptRunning: Boolean): WorkerItemSummary {
        val snapshot = summaryFile()
        val snapshotState = if (snapshot.isFile) {
            // An unreadable snapshot is treated like a missing one and falls through to a rebuild.
            runCatching { json.decodeFromString(WorkerItemSummary.serializer(), snapshot.readText()) }.getOrNull()
        } else {
            null
        }
        // interruptRunning always forces a rebuild, because a stored snapshot cannot reflect the
        // interruption.
        if (snapshotState != null && !interruptRunning) return snapshotState
        val rebuilt = buildSummary(interruptRunning = interruptRunning)
        // When the snapshot recorded a finalization error, use it as a per-item floor: a rebuilt
        // item that is not terminal never replaces one the snapshot already saw as terminal.
        if (snapshotState?.finalizationError == null) return rebuilt
        val snapshotItemsById = snapshotState.items.associateBy { it.itemId }
        val mergedItems = rebuilt.items.map { candidate ->
            val prior = snapshotItemsById[candidate.itemId]
            // Example: the snapshot has item A as terminal while the rebuild has A as RUNNING, so
            // A keeps the snapshot state. Items that are only in the snapshot are not added.
            if (!candidate.status.isTerminal && prior != null && prior.status.isTerminal) prior else candidate
        }
        return rebuilt.copy(
            counts = WorkerItemCounts.countByStatus(mergedItems),
            items = mergedItems,
            finalizationError = snapshotState.finalizationError,
        )
    }

    /**
     * Atomically writes the summary snapshot. Serialized under [summaryMutex] so concurrent
     * writers can't tear the file.
     */
    suspend fun saveSummary(summary: WorkerItemSummary) = summaryMutex.withLock {
        writeSummary(summary)
    }

    /**
     * Throttled snapshot write. Skips the write (returns false) when the last write is
     * younger than [intervalMillis], so calling this on every tick costs at most one disk
     * write per interval.
     *
     * @return true if a write happened, false if the throttle skipped it.
     */
    suspend fun saveSummaryIfDue(summary: WorkerItemSummary, intervalMillis: Long): Boolean = summaryMutex.withLock {
        // Example: interval 5000, last write at 10_000, now 13_000. The difference is 3000 < 5000,
        // so the write is skipped. With lastSummaryWriteMillis still 0, the first call writes.
        if (clock() - lastSummaryWriteMillis < intervalMillis) return@withLock false
        writeSummary(summary)
        true
    }

    /**
     * True when a fresh snapshot is due (≥ [intervalMillis] since the last write). Read
     * without the lock, so it is advisory only.
     */
    fun isSnapshotDue(intervalMillis: Long): Boolean = clock() - lastSummaryWriteMillis >= intervalMillis

    private fun writeSummary(summary: WorkerItemSummary) {
        workerDir().mkdirs()
        writeAtomically(File(workerDir(), SUMMARY_FILE), json.encodeToString(WorkerItemSummary.serializer(), summary))
        // Stamped after the write succeeds, so saveSummary also resets the throttle, while a
        // failed write leaves it due.
        lastSummaryWriteMillis = clock()
    }

    // ------------------------------------------------------------------
    // Per-item paths
    // ------------------------------------------------------------------

    /** Per-item folder path under the job `workDir`: `<workDir>/items/<itemId>`. */
    fun itemDir(workDir: File, itemId: String): File = File(File(workDir, ITEMS_DIR), itemId)

    /**
     * Returns [itemId]'s folder as a forward-slash path relative to [rootDir] when it lies
     * inside it, else as an absolute path.
     */
    fun relativePath(workDir: File, itemId: String): String = runCatching {
        // canonicalFile resolves ".." and symlinks before the check. Path.startsWith compares
        // whole segments, so "/root2" is not treated as inside "/root".
        val root = rootDir.canonicalFile.toPath()
        val target = itemDir(workDir, itemId).canonicalFile.toPath()
        if (target.startsWith(root)) {
            root.relativize(target).toString().replace(File.separatorChar, '/')
        } else {
            itemDir(workDir, itemId).absolutePath
        }
    }.getOrElse { itemDir(workDir, itemId).absolutePath }

    private fun workerDir(): File = File(File(File(rootDir, ".ipek"), WORKERS_DIR), sanitizeId(workerId))

    private fun writeAtomically(target: File, content: String) {
        // The temp file sits in the target's own directory so the move is a rename within one
        // filesystem. The nanoTime suffix keeps temp names of overlapping writes apart.
        val tmp = File(target.parentFile, target.name + "." + System.nanoTime() + ".tmp")
        tmp.writeText(content)
        try {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // On filesystems without atomic rename this replace is not atomic, and a reader may
            // briefly see the target missing or partly written.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Example: "job 1/a" becomes "job_1_a", so a worker id cannot add path segments or escape the
     * workers folder.
     */
    private fun sanitizeId(id: String): String = id.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    companion object {
        const val PLAN_FILE: String = "items-plan.json"
        const val EVENTS_FILE: String = "item-events.jsonl"
        const val SUMMARY_FILE: String = "items-summary.json"
        private const val ITEMS_DIR: String = "items"
        private const val WORKERS_DIR: String = "workers"
        // Example: a 1000-character detail is stored as its first 600 characters.
        private const val DETAIL_CAP: Int = 600

        private val defaultJson: Json = Json {
            // Unknown keys are ignored so files carrying extra fields still load. encodeDefaults
            // writes every field, including those left at their default values.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
